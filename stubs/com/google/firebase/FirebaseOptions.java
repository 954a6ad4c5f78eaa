/*
 * Stand-in for the Firebase client's FirebaseOptions, which cannot be had here (see README):
 * the ids an app is started with, with only the members the app calls.
 */
package com.google.firebase;

public final class FirebaseOptions {
  private final String projectId, applicationId, gcmSenderId, apiKey;

  private FirebaseOptions(Builder builder) {
    projectId = builder.projectId;
    applicationId = builder.applicationId;
    gcmSenderId = builder.gcmSenderId;
    apiKey = builder.apiKey;
  }

  public String getApplicationId() { return applicationId; }

  public static final class Builder {
    private String projectId, applicationId, gcmSenderId, apiKey;

    public Builder setProjectId(String value) { projectId = value; return this; }
    public Builder setApplicationId(String value) { applicationId = value; return this; }
    public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }
    public Builder setApiKey(String value) { apiKey = value; return this; }

    /** Like the real builder, an options set without application id or api key is refused. */
    public FirebaseOptions build() {
      if (applicationId == null || applicationId.isEmpty()) throw new IllegalArgumentException("ApplicationId must be set.");
      if (apiKey == null || apiKey.isEmpty()) throw new IllegalArgumentException("ApiKey must be set.");
      return new FirebaseOptions(this);
    }
  }
}
