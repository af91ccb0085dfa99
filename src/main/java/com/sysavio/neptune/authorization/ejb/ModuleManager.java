package com.sysavio.neptune.authorization.ejb;

import com.sysavio.neptune.authorization.service.IModuleManager;
import com.sysavio.neptune.realm.persist.Module;

import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

@Stateless()
@TransactionAttribute()
public class ModuleManager implements IModuleManager {


    @PersistenceContext(unitName = "NeptuneRealm")
    EntityManager entityManager;

    public List<Module> getModules() {
        Query query = entityManager.createNamedQuery("Module.FindAllOrderByDisplayName");
        return query.getResultList();
    }

    public Module getModule(final Long moduleId) {
        return entityManager.find(Module.class, moduleId);
    }

    /** Retrieves the module that matches the specified name.
     *
     * @param name The name of the module to be retrieved.
     *
     * @return The matching module or null if no matching module was found.
     */
    public Module getModule(final String name) {
        Module match = null;
        final Query query = entityManager.createNamedQuery("Module.FindByName");
        query.setParameter("name", name);
        try {
            match = (Module) query.getSingleResult();
        } catch (NoResultException nre) {
            match = null;
        }
        return match;
    }

}
