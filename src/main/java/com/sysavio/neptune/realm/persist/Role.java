package com.sysavio.neptune.realm.persist;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;

/**
 * A role of the realm and the permissions it holds; an administrator role holds them all.
 */
@Entity
public class Role {

    @Id
    private String name;

    private boolean administrator;

    @ManyToMany
    private Set<Permission> permissions = new HashSet<Permission>();

    public String getName() {
        return name;
    }

    public boolean isAdministrator() {
        return administrator;
    }

    public Set<Permission> getPermissions() {
        return permissions;
    }
}
