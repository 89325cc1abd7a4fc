package com.torlelin.imagestudio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.jfree.data.time.TimeSeriesCollection;
import org.junit.jupiter.api.Test;

class ResourceChartTest {

  @Test
  void recordedSamplesAreReplayedIntoANewChart() {
    ResourceDataProvider provider = new ResourceDataProvider("device-1");
    // The sample is a second old, so it is replayed as already recorded.
    Date t = new Date(System.currentTimeMillis() - 1000);
    provider.addValue(130, t, "com.app", MetricType.mem);
    provider.addValue(20, t, "com.other", MetricType.mem);
    // The cpu sample shares the time but not the type, so a memory chart must leave it out.
    provider.addValue(55, t, "com.app", MetricType.cpu);

    GraphSettings settings = new GraphSettings();
    settings.setType(MetricType.mem);
    settings.setPackageNames(new ArrayList<>(Arrays.asList("com.app", "com.other")));
    ResourceChart chart = new ResourceChart(settings, provider);

    TimeSeriesCollection first = (TimeSeriesCollection) chart.getChartPanel().getChart().getXYPlot().getDataset(0);
    // Series 0 belongs to com.app, first in the package list.
    assertEquals(130.0, first.getSeries(0).getValue(0).doubleValue());
    // the range widens to the largest memory value; the cpu sample is not drawn
    assertEquals(130.0, chart.getChartPanel().getChart().getXYPlot().getRangeAxis().getUpperBound());
    assertEquals("device-1", chart.getDataSource());
  }
}
