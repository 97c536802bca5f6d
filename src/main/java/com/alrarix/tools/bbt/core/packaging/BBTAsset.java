/*
 * Holds the kinds an asset packaged with an application can have, and gives each kind a display
 * name taken from Messages.
 */
package com.alrarix.tools.bbt.core.packaging;

/**
 * An asset packaged with an application.
 */
public class BBTAsset {
    /** What an asset is to the application. */
    public enum BBTAssetType {
        ENTRY_POINT(Messages.BBTAssetType_entryPoint),
        EXECUTABLE(Messages.BBTAssetType_executable),
        SHARED_LIBRARY(Messages.BBTAssetType_sharedLibrary),
        OTHER(Messages.BBTAssetType_other);

        /**
         * Looked up once from Messages, when the constant is created.
         */
        private final String displayName;

        BBTAssetType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
}
