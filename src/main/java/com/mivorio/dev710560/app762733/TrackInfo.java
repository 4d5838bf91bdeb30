/*
 * Immutable record of six text fields, built with a fluent Builder whose setters each return the
 * builder so calls chain before build(); a field whose setter was never called stays null.
 */
package com.mivorio.dev710560.app762733;

/**
 * Metadata of a track file.
 */
public final class TrackInfo {
    /**
     * Built once at class load from an untouched builder, so every empty() caller gets this same
     * instance.
     */
    private static final TrackInfo EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    /**
     * Fields are copied when build() runs, so later builder calls never change an instance already
     * built.
     */
    private TrackInfo(Builder builder) {
        this.title = builder.title;
        this.artist = builder.artist;
        this.album = builder.album;
        this.year = builder.year;
        this.duration = builder.duration;
        this.genre = builder.genre;
    }

    /** The shared info of a file whose metadata could not be read; all fields null. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public static final class Builder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        public Builder() {
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder artist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder album(String album) {
            this.album = album;
            return this;
        }

        public Builder year(String year) {
            this.year = year;
            return this;
        }

        public Builder duration(String duration) {
            this.duration = duration;
            return this;
        }

        public Builder genre(String genre) {
            this.genre = genre;
            return this;
        }

        /**
         * Each call makes a new instance, so one builder can yield several records that differ
         * only after further setter calls.
         */
        public TrackInfo build() {
            return new TrackInfo(this);
        }
    }
}
