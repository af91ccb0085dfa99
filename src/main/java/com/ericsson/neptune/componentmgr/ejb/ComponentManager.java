/*
 * Reads Component rows of the NeptuneRealm persistence unit through the entity's named queries,
 * and stores changes with a JPA merge after checking two required fields.
 */
package com.ericsson.neptune.componentmgr.ejb;

import com.ericsson.neptune.componentmgr.service.IComponentManager;
import com.sysavio.neptune.realm.persist.Component;
import com.sysavio.neptune.validation.ValidationException;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * Manages the components registered in the realm.
 */
@Stateless
public class ComponentManager implements IComponentManager {

    @PersistenceContext(unitName = "NeptuneRealm")
    private EntityManager entityManager;

    @Override
    public Component getComponent(String name) {
        List<Component> components = entityManager.createNamedQuery("Component.FindByName", Component.class)
                .setParameter("name", name).getResultList();
        // Component names carry no unique constraint, so with several matches the first row
        // returned wins; no match gives null.
        return components.isEmpty() ? null : components.get(0);
    }

    @Override
    public List<Component> getComponents() {
        return entityManager.createNamedQuery("Component.FindAll", Component.class).getResultList();
    }

    @Override
    public void update(Component component) throws ValidationException {
        if (component.getName() == null || component.getBaseURL() == null) {
            throw new ValidationException("A component needs a name and a base URL");
        }
        // Merge copies the state onto a managed instance and inserts a row when none exists, so a
        // new component's generated id appears only on that copy.
        entityManager.merge(component);
    }
}
