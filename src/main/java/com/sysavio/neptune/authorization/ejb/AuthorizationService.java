/*
 * Answers authorization questions for the current caller. It turns each module/permission pair
 * into a role string through the injected role generator, then asks the EJB session context
 * whether the caller holds that role. The bulk queries load every persisted module through a named
 * query and walk each module's permissions. They keep only permissions whose generated role the
 * caller holds, copying them into new BasicPermission and BasicModule objects so that persisted
 * entities are not handed out. The caller's name comes from SecurityInfo, while role checks go
 * through the session context.
 */
package com.sysavio.neptune.authorization.ejb;

import com.sysavio.neptune.authorization.entity.BasicModule;
import com.sysavio.neptune.authorization.entity.BasicPermission;
import com.sysavio.neptune.authorization.entity.IModule;
import com.sysavio.neptune.authorization.entity.IPermission;
import com.sysavio.neptune.authorization.service.IAuthorizationService;
import com.sysavio.neptune.authorization.service.internal.IEJB3RoleGenerator;
import com.sysavio.neptune.realm.persist.Module;
import com.sysavio.neptune.realm.persist.Permission;
import com.sysavio.neptune.util.SecurityInfo;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.jboss.ejb3.annotation.SecurityDomain;

/**
 * The standard implementation of the authorization service. <br/>
 * <br/>
 * This class makes the following assumptions:
 * <ol>
 *  <li>The authenticated user is the one represented by the security domain's configuration.</li>
 *  <li>The EJBContext roles specify roles that are defined according to the <br/>
 *  IRoleGenerator's generateRole method.</li>
 * </ol>
 */

@SecurityDomain("cms")
@Stateless()
public class AuthorizationService implements IAuthorizationService {



    /** The entity manager. */
    @PersistenceContext(unitName = "NeptuneRealm")
    protected EntityManager entityManager;

    /** The role generator. */
    @EJB
    protected IEJB3RoleGenerator roleGenerator;

    /** The session context. */
    @Resource
    protected SessionContext sessionContext;

    /**
     * Gets the user name.
     */
    @Override
    public String getUserName() {
        final Principal principal = getCallerPrincipal();
        // A missing principal gives a null name rather than an exception.
        return (principal != null) ? principal.getName() : null;
    }

    /**
     * {@inheritDoc}.
     */
    public boolean isAuthorized(final String role) {
        // A null role is treated as not authorized instead of being passed on to isCallerInRole.
        if (role == null) {
            return false;
        }
        return sessionContext.isCallerInRole(role);
    }

    /**
     * {@inheritDoc}.
     */
    public boolean isAuthorized(final String moduleName, final String permissionName) {
        // The generator may reject null names with an exception; with EJBRoleGenerator, module
        // "Content" and permission "Edit" produce the role "Content_Edit".
        final String role = roleGenerator.generateRole(moduleName, permissionName);
        return isAuthorized(role);
    }

    /**
     * {@inheritDoc}.
     */
    public boolean isAuthorized(final IPermission permission) {
        // The role depends only on the permission's module name and name, which the generator
        // reads from it.
        final String role = roleGenerator.generateRole(permission);
        return isAuthorized(role);
    }

    /**
     * {@inheritDoc}.
     */
    @TransactionAttribute()
    public Set<String> getAuthorizedRoles() {
        // A set, so a role reached through more than one persisted permission appears once.
        final Set<String> roles = new HashSet<String>();
        final List<Module> persistedModules = getAllModules();
        for (final Module persistedModule : persistedModules) {
            for (final Permission persistedPermission : persistedModule.getPermissions()) {
                // The module name is taken from the permission's own module reference, not from
                // the loop's persistedModule.
                final String moduleName = persistedPermission.getModule().getName();
                final String permissionName = persistedPermission.getName();
                final String role = roleGenerator.generateRole(moduleName, permissionName);
                // Roles are derived from persisted permissions and then checked, so a role the
                // caller holds that matches no persisted permission never appears here.
                if (isAuthorized(role)) {
                    roles.add(role);
                }
            }
        }
        return roles;
    }

    /**
     * {@inheritDoc}.
     */
    @TransactionAttribute()
    public Set<IPermission> getAuthorizedPermissions() {
        // Authorized permissions from all modules are merged into this one set.
        final Set<IPermission> permissions = new HashSet<IPermission>();
        final List<Module> persistedModules = getAllModules();
        for (final Module persistedModule : persistedModules) {
            addAuthorizedPermissions(persistedModule.getPermissions(), permissions);
        }
        return permissions;
    }

    /**
     * {@inheritDoc}.
     */
    @TransactionAttribute()
    public Set<IModule> getAuthorizedPermissionsByModule() {
        final Set<IModule> modules = new HashSet<IModule>();
        final List<Module> persistedModules = getAllModules();
        for (final Module persistedModule : persistedModules) {
            // A fresh list per module keeps each module's result limited to its own authorized
            // permissions.
            final List<IPermission> authorizedPermissions = new ArrayList<IPermission>();
            addAuthorizedPermissions(persistedModule.getPermissions(), authorizedPermissions);
            // Modules where the caller holds no permission are left out entirely, so a caller with
            // no roles gets an empty set.
            if (authorizedPermissions.size() > 0) {
                final IModule module = buildModule(persistedModule, authorizedPermissions);
                modules.add(module);
            }
        }
        return modules;
    }

    /**
     * {@inheritDoc}.
     */
    @TransactionAttribute()
    public IModule getAuthorizedPermissionsByModule(final String moduleName) {
        IModule module = null;
        final Module persistedModule = getModule(moduleName);
        // Null is returned for a null or unknown module name, and also when the module exists but
        // none of its permissions is authorized.
        if (persistedModule == null) {
            return null;
        }
        final List<IPermission> authorizedPermissions = new ArrayList<IPermission>();
        addAuthorizedPermissions(persistedModule.getPermissions(), authorizedPermissions);
        if (authorizedPermissions.size() > 0) {
            module = buildModule(persistedModule, authorizedPermissions);
        }
        return module;
    }

    /**
     * Adds the authorized permissions.
     *
     * @param permissions the permissions
     * @param authorizedPermissions the authorized permissions
     */
    private void addAuthorizedPermissions(final Collection<Permission> permissions,
                                          final Collection<IPermission> authorizedPermissions) {
        // Each permission goes through role generation and isCallerInRole; unauthorized ones are
        // skipped silently and the target collection is appended to, not cleared.
        for (final Permission permission : permissions) {
            final String moduleName = permission.getModule().getName();
            final String permissionName = permission.getName();
            if (isAuthorized(moduleName, permissionName)) {
                final IPermission authorizedPermission = buildPermission(permission);
                authorizedPermissions.add(authorizedPermission);
            }
        }
    }

    /**
     * Builds the module.
     *
     * @param persistedModule the persisted module
     * @param authorizedPermissions the authorized permissions
     * @return the IModule
     */
    private IModule buildModule(final Module persistedModule, final List<IPermission> authorizedPermissions) {
        final BasicModule module = new BasicModule();
        module.setName(persistedModule.getName());
        module.setDisplayName(persistedModule.getDisplayName());
        // The built module carries only the caller-filtered permissions, not the persisted
        // permission collection.
        module.setPermissions(authorizedPermissions);
        return module;
    }

    /**
     * Builds the permission.
     *
     * @param persistedPermission the persisted permission
     * @return the IPermission
     */
    private IPermission buildPermission(final Permission persistedPermission) {
        final BasicPermission permission = new BasicPermission();
        permission.setName(persistedPermission.getName());
        permission.setDisplayName(persistedPermission.getDisplayName());
        // The module name is copied so that generateRole(IPermission) on the result yields the
        // same role as the persisted pair.
        permission.setModuleName(persistedPermission.getModule().getName());
        return permission;
    }

    /**
     * Gets all modules.
     *
     * @return the all modules
     */
    private List<Module> getAllModules() {
        final Query query = entityManager.createNamedQuery("Module.FindAll");
        // The raw result list is returned unchecked as List<Module>; its order is whatever the
        // named query defines.
        return query.getResultList();
    }

    /**
     * Gets the module.
     *
     * @param moduleName the module name
     *
     * @return the module
     */
    private Module getModule(final String moduleName) {
        Module result = null;
        // A null name returns null without running the query.
        if (moduleName == null) {
            return result;
        }

        final Query query = entityManager.createNamedQuery("Module.FindByName");
        query.setParameter("name", moduleName);
        try {
            // No match maps to null; JPA still throws NonUniqueResultException if several modules
            // share the name.
            result = (Module) query.getSingleResult();
        } catch (NoResultException nre) {
            result = null;
        }

        return result;
    }

    /**
     * Gets the caller principal.
     *
     * @return the caller principal
     */
    private Principal getCallerPrincipal() {
        // The principal comes from SecurityInfo, not from sessionContext.getCallerPrincipal().
        return SecurityInfo.getCallerPrincipal();
    }

}
