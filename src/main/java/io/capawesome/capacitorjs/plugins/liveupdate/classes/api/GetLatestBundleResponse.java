/*
 * Turns a JSON reply about the latest bundle into fixed fields, all set once in the constructor
 * and then only read through getters.
 */
package io.capawesome.capacitorjs.plugins.liveupdate.classes.api;

import io.capawesome.capacitorjs.plugins.liveupdate.enums.ArtifactType;

import org.json.JSONObject;

public class GetLatestBundleResponse {
    private String bundleId;
    private String checksum;
    private JSONObject customProperties;
    private String signature;
    private String url;
    private ArtifactType artifactType;

    public GetLatestBundleResponse(JSONObject jsonObject) {
        // Any value other than exactly "manifest", including an absent key, falls back to ZIP.
        if (jsonObject.optString("artifactType").equals("manifest")) {
            artifactType = ArtifactType.MANIFEST;
        } else {
            artifactType = ArtifactType.ZIP;
        }
        bundleId = jsonObject.optString("bundleId");
        // isNull covers both an absent key and an explicit JSON null, so the field stays null in
        // either case.
        checksum = jsonObject.isNull("checksum") ? null : jsonObject.optString("checksum");
        // optJSONObject returns null when the key is missing or is not an object.
        customProperties = jsonObject.optJSONObject("customProperties");
        signature = jsonObject.isNull("signature") ? null : jsonObject.optString("signature");
        // Unlike checksum and signature, a missing url or bundleId gives an empty string rather
        // than null.
        url = jsonObject.optString("url");
    }

    public ArtifactType getArtifactType() {
        return artifactType;
    }

    public String getBundleId() {
        return bundleId;
    }

    public JSONObject getCustomProperties() {
        return customProperties;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getSignature() {
        return signature;
    }

    public String getUrl() {
        return url;
    }
}
