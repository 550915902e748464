package com.sap.mobile.platform.server.support.persistence.logging.api;

/**
 * Stand-in for the host server's ServerLogDao API type, which no registry serves.
 * The project only looks the service up, so it has no members.
 */
public interface ServerLogDao {
}
