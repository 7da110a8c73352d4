package io.sysatix.capacitorjs.plugins.liveupdate.enums;

/**
 * Kind of artifact a live-update bundle is delivered as.
 */
public enum ArtifactType {
    ZIP,
    MANIFEST
}
