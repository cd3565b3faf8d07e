/*
 * Holds the immutable settings for one kind of serial number: the prefix, a DateTimeFormatter
 * pattern that SequenceGenerator.getRedisKey also puts in the counter key, and the width of the
 * counter.
 */
package com.branovik.base.constants;

public final class SerialNumConsts {

    /**
     * Serial number: prefix + date in the dateRule pattern + counter zero-padded to length.
     */
    public static class SequenceNumberRule {
        private final String prefix;
        private final String dateRule;
        private final int length;

        /**
         * No argument is checked, so a null or invalid dateRule shows up when getRedisKey formats
         * today's date with it.
         */
        public SequenceNumberRule(String prefix, String dateRule, int length) {
            this.prefix = prefix;
            this.dateRule = dateRule;
            this.length = length;
        }

        public String getPrefix() {
            return prefix;
        }

        public String getDateRule() {
            return dateRule;
        }

        public int getLength() {
            return length;
        }
    }
}
