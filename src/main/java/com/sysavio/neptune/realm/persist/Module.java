/*
 * JPA entity for a module: a unique name, a display name, the id of its component and the
 * permissions it owns, with named queries listing all modules, finding one by name or ordering
 * them by display name.
 */
package com.sysavio.neptune.realm.persist;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;

/**
 * A module of a component, with its permissions.
 */
@Entity
@NamedQueries({ @NamedQuery(name = "Module.FindAll", query = "SELECT m FROM Module m"),
        @NamedQuery(name = "Module.FindByName", query = "SELECT m FROM Module m WHERE m.name = :name"),
        @NamedQuery(name = "Module.FindAllOrderByDisplayName", query = "SELECT m FROM Module m ORDER BY m.displayName") })
public class Module {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Uniqueness across all components is why ModuleSynchronizer reuses a module found by name
    // instead of inserting another.
    @Column(unique = true)
    private String name;

    private String displayName;

    /** The id of the component that registered the module. */
    private Long componentId;

    // Permission holds the foreign key; persist and remove cascade to the permissions, one taken
    // out of this list is deleted, and the list loads with the module. It starts empty, so a new
    // module can take permissions at once.
    @OneToMany(mappedBy = "module", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    private List<Permission> permissions = new ArrayList<Permission>();

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Long getComponentId() {
        return componentId;
    }

    public void setComponentId(Long componentId) {
        this.componentId = componentId;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }
}
