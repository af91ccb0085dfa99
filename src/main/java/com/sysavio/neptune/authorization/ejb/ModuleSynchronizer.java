/*
 * Brings stored Module, Permission and Role rows in line with the registered components. The
 * two-argument synchronize diffs one component's modules by name, the no-argument form drops
 * modules whose component row is gone, and updateAdministratorRoles hands every permission to
 * administrator roles. Any permission is taken out of every role before it is deleted.
 */
package com.sysavio.neptune.authorization.ejb;

import com.ericsson.neptune.componentmgr.ejb.ComponentTypeModuleProvider;
import com.sysavio.neptune.authorization.entity.IModule;
import com.sysavio.neptune.authorization.entity.IPermission;
import com.sysavio.neptune.authorization.service.IInternalModuleSynchronizer;
import com.sysavio.neptune.realm.persist.Module;
import com.sysavio.neptune.realm.persist.Permission;
import com.sysavio.neptune.realm.persist.Role;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.log4j.Logger;

/**
 * Keeps the modules and permissions of the realm in step with the registration data of the components.
 */
@Stateless
public class ModuleSynchronizer implements IInternalModuleSynchronizer {
    private static final Logger logger = Logger.getLogger(ModuleSynchronizer.class);

    @PersistenceContext(unitName = "NeptuneRealm")
    private EntityManager entityManager;

    @Override
    public void synchronize() {
        // Modules with a null componentId are not matched, since NOT IN never yields true for
        // null.
        List<Module> orphans = entityManager.createQuery(
                "SELECT m FROM Module m WHERE m.componentId NOT IN (SELECT c.id FROM Component c)", Module.class)
                .getResultList();
        for (Module module : orphans) {
            logger.info("Removing module " + module.getName() + " of a component that is no longer registered");
            removeModule(module);
        }
    }

    @Override
    public void synchronize(Long componentId, ComponentTypeModuleProvider provider) {
        // Starts with every module stored for the component, keyed by name; the registered ones
        // are taken out below and whatever is left is removed. For example, stored A and B with
        // registered B and C updates B, creates C and removes A.
        Map<String, Module> stale = new HashMap<String, Module>();
        for (Module module : entityManager.createQuery("SELECT m FROM Module m WHERE m.componentId = :componentId",
                Module.class).setParameter("componentId", componentId).getResultList()) {
            stale.put(module.getName(), module);
        }
        for (IModule registered : provider.getModules()) {
            Module module = stale.remove(registered.getName());
            if (module == null) {
                // Module names are unique in the table, so a module of that name held by another
                // component is taken over here instead of being inserted twice.
                List<Module> named = entityManager.createNamedQuery("Module.FindByName", Module.class)
                        .setParameter("name", registered.getName()).getResultList();
                module = named.isEmpty() ? new Module() : named.get(0);
                module.setName(registered.getName());
                // Only a new module is persisted; the setters below still reach the database
                // because the entity is then managed.
                if (module.getId() == null) {
                    entityManager.persist(module);
                }
            }
            module.setComponentId(componentId);
            module.setDisplayName(registered.getDisplayName());
            synchronizePermissions(module, registered.getPermissions());
        }
        for (Module module : stale.values()) {
            removeModule(module);
        }
    }

    private void synchronizePermissions(Module module, List<IPermission> registered) {
        // One entry per name, so a later registered permission of the same name replaces an
        // earlier one.
        Map<String, IPermission> byName = new HashMap<String, IPermission>();
        for (IPermission permission : registered) {
            byName.put(permission.getName(), permission);
        }
        for (Iterator<Permission> it = module.getPermissions().iterator(); it.hasNext();) {
            Permission permission = it.next();
            IPermission update = byName.remove(permission.getName());
            if (update == null) {
                dropFromRoles(permission);
                // Orphan removal on Module.permissions deletes the row once it leaves the list, so
                // roles are cleared of it first.
                it.remove();
            } else {
                permission.setDisplayName(update.getDisplayName());
            }
        }
        for (IPermission added : byName.values()) {
            Permission permission = new Permission();
            permission.setName(added.getName());
            permission.setDisplayName(added.getDisplayName());
            // Permission owns the relation, so the module must be set on it; adding it to the list
            // keeps the module in memory in step.
            permission.setModule(module);
            module.getPermissions().add(permission);
            entityManager.persist(permission);
        }
    }

    @Override
    public void updateAdministratorRoles() {
        List<Permission> permissions = entityManager.createQuery("SELECT p FROM Permission p", Permission.class)
                .getResultList();
        for (Role role : entityManager.createQuery("SELECT r FROM Role r WHERE r.administrator = true", Role.class)
                .getResultList()) {
            // Clearing before adding leaves each administrator role with exactly the current
            // permissions.
            role.getPermissions().clear();
            role.getPermissions().addAll(permissions);
        }
    }

    private void removeModule(Module module) {
        for (Permission permission : module.getPermissions()) {
            dropFromRoles(permission);
        }
        // The cascade from Module deletes its permissions with it.
        entityManager.remove(module);
    }

    private void dropFromRoles(Permission permission) {
        for (Role role : entityManager.createQuery("SELECT r FROM Role r WHERE :permission MEMBER OF r.permissions",
                Role.class).setParameter("permission", permission).getResultList()) {
            role.getPermissions().remove(permission);
        }
    }
}
