package com.ericsson.neptune.componentmgr.service;

import com.sysavio.neptune.realm.persist.Component;
import com.sysavio.neptune.validation.ValidationException;

import java.util.List;

import javax.ejb.Local;

/**
 * Manages the components registered in the realm.
 */
@Local
public interface IComponentManager {

    /** The state of a component after its last synchronization. */
    enum ComponentStatusType {
        ACTIVE(1), INACTIVE(2);

        private final int id;

        ComponentStatusType(int id) {
            this.id = id;
        }

        public int id() {
            return id;
        }
    }

    /** @return the component of that name, or null */
    Component getComponent(String name);

    List<Component> getComponents();

    /** Stores the changes of a component. */
    void update(Component component) throws ValidationException;
}
