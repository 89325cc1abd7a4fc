package com.torlelin.report.model;

/**
 * Values a report row shows besides its title and screenshots.
 */
public class ResultData {
}
