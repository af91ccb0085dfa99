/*
 * Checks authorization against the realm. Each setup restores and synchronizes the sample
 * component, which stores the modules EPG and EPGSchedule with their permissions. The caller's
 * roles come from the cms.roles system property, which JBossServer's session context reads on
 * every isCallerInRole call. Setting the property in setup and clearing it afterwards therefore
 * decides what the caller may do, with roles named module_permission, as in EPG_View.
 */
package com.sysavio.neptune.authorization.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ericsson.neptune.componentmgr.service.IComponentSynchronizer;
import com.sysavio.neptune.authorization.entity.BasicPermission;
import com.sysavio.neptune.authorization.entity.IModule;
import com.sysavio.neptune.authorization.service.IAuthorizationService;
import com.sysavio.neptune.authorization.service.IModuleManager;
import com.sysavio.neptune.authorization.service.internal.IEJB3RoleGenerator;
import com.sysavio.neptune.realm.persist.Module;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.TestServer;

/** Authorizing the caller by the roles of the synchronized modules, and looking up modules. */
public class AuthorizationServiceTest {

    private IAuthorizationService authorization;

    @Before
    public void synchronizeTheSampleComponent() throws Throwable {
        authorization = TestServer.lookup("cms/AuthorizationService/local", IAuthorizationService.class);
        // Restoring and synchronizing first undoes changes that other tests made to the served
        // component, so the stored modules are the sample's.
        TestServer.restoreComponent();
        TestServer.lookup("cms/ComponentSynchronizer/local", IComponentSynchronizer.class).synchronize();
        // The caller holds View on EPG and Publish on EPGSchedule, but not Edit on EPG.
        System.setProperty("cms.roles", "EPG_View,EPGSchedule_Publish");
    }

    @After
    public void forgetTheRoles() {
        System.clearProperty("cms.roles");
    }

    @Test
    public void authorizesTheCallerByItsRoles() {
        // admin is the caller name when the cms.caller property is not set.
        assertEquals("admin", authorization.getUserName());
        assertTrue(authorization.isAuthorized("EPG", "View"));
        assertFalse(authorization.isAuthorized("EPG", "Edit"));
        BasicPermission publish = new BasicPermission();
        publish.setModuleName("EPGSchedule");
        publish.setName("Publish");
        assertTrue(authorization.isAuthorized(publish));
        assertEquals(new HashSet<String>(Arrays.asList("EPG_View", "EPGSchedule_Publish")),
                authorization.getAuthorizedRoles());
        // Two permissions over two modules: EPG with View only, since Edit is not held, and
        // EPGSchedule with Publish.
        assertEquals(2, authorization.getAuthorizedPermissions().size());
        assertEquals(2, authorization.getAuthorizedPermissionsByModule().size());
        IModule epg = authorization.getAuthorizedPermissionsByModule("EPG");
        assertEquals("View", epg.getPermissions().get(0).getName());
        assertEquals(1, epg.getPermissions().size());
        // A module the caller holds nothing in, here one that does not exist, gives null rather
        // than an empty module.
        assertNull(authorization.getAuthorizedPermissionsByModule("unknown"));
    }

    @Test
    public void aNullRoleOrRolePartIsRefused() throws Throwable {
        // A null role gives false, while the role generator throws IllegalArgumentException for a
        // null permission part.
        assertFalse(authorization.isAuthorized((String) null));
        try {
            TestServer.lookup("cms/EJBRoleGenerator/local", IEJB3RoleGenerator.class).generateRole("EPG", null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void looksUpModulesByDisplayNameIdAndName() throws Throwable {
        IModuleManager modules = TestServer.lookup("cms/ModuleManager/local", IModuleManager.class);
        List<Module> all = modules.getModules();
        // getModules is expected to list EPG first and EPGSchedule second; the ids it gives must
        // find the same modules by id and by name.
        assertEquals("EPG", all.get(0).getName());
        assertEquals("EPGSchedule", all.get(1).getName());
        assertEquals("EPGSchedule", modules.getModule(all.get(1).getId()).getName());
        assertEquals(all.get(0).getId(), modules.getModule("EPG").getId());
        assertNull(modules.getModule("unknown"));
    }
}
