package com.torlelin.image.agent.report;

/**
 * Data of the graph drawn on a report's summary page, handed to the summary template.
 */
public class HtmlGraphData {
}
