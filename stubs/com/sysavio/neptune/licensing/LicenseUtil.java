// STAND-IN for the maker's licence verifier, which can't be had here (see README, "Stand-ins").
package com.sysavio.neptune.licensing;

import com.sysavio.neptune.licensing.elim.CapacityKey;
import com.sysavio.neptune.licensing.elim.FeatureKey;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;

/**
 * Reads the licence file as XML and refuses every licence, since none can be verified; so no licence key is ever
 * handed out.
 */
public class LicenseUtil {
    private static final Logger logger = Logger.getLogger(LicenseUtil.class);

    private final File file;

    /** Reads the licence file; a file that is not XML throws. */
    public LicenseUtil(File file) throws Exception {
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        this.file = file;
    }

    /** Always false: no licence can be verified here. */
    public boolean validateLicense() {
        logger.warn("Licence " + file + " can not be verified here and is refused");
        return false;
    }

    public List<FeatureKey> getFeatureKeys() {
        throw new IllegalStateException("The licence was not verified");
    }

    public List<CapacityKey> getCapacityKeys() {
        throw new IllegalStateException("The licence was not verified");
    }
}
