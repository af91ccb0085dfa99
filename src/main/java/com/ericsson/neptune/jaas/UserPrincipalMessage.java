package com.ericsson.neptune.jaas;

import java.io.Serializable;

/**
 * The message published on the cluster topic to have every member flush its authentication cache.
 */
public class UserPrincipalMessage implements Serializable {

    private static final long serialVersionUID = 1L;
}
