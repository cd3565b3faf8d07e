package com.branovik.base.service;

import com.branovik.base.constants.SerialNumConsts;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Set;

public interface SequenceGenerator {

    String generateSequence(SerialNumConsts.SequenceNumberRule sequenceNumberRule);

    Long getCurrentValue(String key);

    boolean updateCurrentValue(String key, Long newValue);

    Set<String> getAllSequenceKey();

    /**
     * The key carries today's date in the rule's pattern, so each day (or month) counts from 1.
     */
    default String getRedisKey(SerialNumConsts.SequenceNumberRule sequenceNumberRule) {
        // Uses the current date in the system default zone; with yyyyMMdd the key is sequence:NO
        // plus eight digits, so the count restarts at midnight.
        String dateStr = LocalDate.now().format(DateTimeFormatter.ofPattern(sequenceNumberRule.getDateRule()));
        return "sequence:" + sequenceNumberRule.getPrefix() + dateStr;
    }
}
