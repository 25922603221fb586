/*
 * Builder keeps a publisher id; build copies it into a final field.
 */
package com.comscore;

/**
 * Stand-in for comScore's publisher configuration (see Configuration).
 */
public class PublisherConfiguration {
    public static class Builder {
        private String publisherId;

        public Builder publisherId(String publisherId) {
            this.publisherId = publisherId;
            return this;
        }

        public PublisherConfiguration build() {
            return new PublisherConfiguration(publisherId);
        }
    }

    private final String publisherId;

    PublisherConfiguration(String publisherId) {
        this.publisherId = publisherId;
    }

    public String getPublisherId() {
        return publisherId;
    }
}
