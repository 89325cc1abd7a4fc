/*
 * Draws a JFreeChart time-series line chart with one series per package name, and passes every
 * value it receives on to a ResourceDataProvider. The constructor builds the first series from the
 * settings' first package and adds one series and dataset for each further package. It then
 * replays the provider's stored snapshots through addValue. Each series sits in its own
 * TimeSeriesCollection at the plot dataset index equal to its position in seriesList, and
 * seriesIndexMap maps a package name to that index. The value axis starts at 0 to 100 and only
 * widens, and the time axis shows a sliding window of the configured interval.
 */
package com.torlelin.imagestudio;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleAnchor;

public class ResourceChart {

	private static Logger _log = Logger.getLogger(ResourceChart.class);

	private ChartPanel chartPanel = null;
	private JFreeChart chart =  null;
	/**
	 * Set by init, to 0 and 100 when called from setup; together with maxValue it tracks the
	 * current value-axis bounds.
	 */
	private double minValue = -1;
	private double maxValue = -1;
	private boolean initialized = false;
	private ArrayList<TimeSeries> seriesList = new ArrayList<TimeSeries>();
	/**
	 * Maps package name to series index; addValue ignores packages with no entry here.
	 */
	private HashMap<String,Integer> seriesIndexMap = new HashMap<String, Integer>();
	private MetricType type = MetricType.mem;
	private ResourceDataProvider provider;

	public ResourceChart(GraphSettings graphSettings,ResourceDataProvider provider)
	{
		this.setup(graphSettings,provider);
	}
	
	/**
	 * Must run before any other call, because every other method uses the chart it creates; the
	 * new series always gets index 0.
	 */
	public void init(String seriesLabel, String domainLabel, String rangeLabel, double minValue, double maxValue, long intervalMillis,ResourceDataProvider provider) {
		this.provider = provider;
		this.seriesList.add(new TimeSeries(seriesLabel));
		TimeSeriesCollection dataset = new TimeSeriesCollection(seriesList.get(0));
		this.chart = this.createChart(dataset, "", domainLabel, rangeLabel);
		this.minValue = minValue;
		this.maxValue = maxValue;
		// Runs after the bounds are stored, because configurePlot sets the value axis from them.
		this.configurePlot(intervalMillis);
		this.styleSeries(0, GraphSettings.getSeriesColor(0),dataset);
		this.chartPanel = new ChartPanel(this.chart);
		this.seriesIndexMap.put(seriesLabel, 0);
		this.initialized = true;
	}

	public BufferedImage createImage()
	{
		// Renders the current chart at a fixed 400x300 pixels.
		return this.chart.createBufferedImage(400, 300);
	}

	public synchronized String getDataSource()
	{
		return provider.getDataSource();
	}

	public void setup(GraphSettings graphSettings,ResourceDataProvider provider) {
		// An empty package list fails here with IndexOutOfBoundsException. init runs before type
		// is read from the settings, but init does not use the type.
		this.init(graphSettings.getPackageNames().get(0), graphSettings.getDomainLabel(), graphSettings.getRangeLabel(), 0, 100, graphSettings.getIntervalMillis(), provider);

		 this.type = graphSettings.getType();

		// The series index equals the list position, so series i gets getSeriesColor(i).
		for(int i = 1 ; i < graphSettings.getPackageNames().size(); i++)
		{
			String pkg = graphSettings.getPackageNames().get(i);
			this.addSeries(pkg, GraphSettings.getSeriesColor(i));
			this.seriesIndexMap.put(pkg, i);
		}
		
		// Iterates over a copy, so snapshot changes the provider makes while values are replayed
		// don't affect this loop. Each replayed value also goes back to provider.addValue.
		ArrayList<SampleSnapshot> snapshots = new ArrayList<SampleSnapshot>(provider.getSnapshots());
		for(SampleSnapshot snapshot : snapshots)
		{
			// A null type throws NullPointerException here whenever there is at least one
			// snapshot.
			switch (this.type)
			{
				case mem:
					// Packages missing from a snapshot are skipped, leaving a gap in that series.
					for(String pkg : graphSettings.getPackageNames())
					{
						MetricSample metric = snapshot.getMemMetrics().get(pkg);
						if(metric != null)
						{
							this.addValue(metric.getValue(), snapshot.getDate(), pkg);
						}
					}
					break;
				case cpu:
					for(String pkg : graphSettings.getPackageNames())
					{
						MetricSample metric = snapshot.getCpuMetrics().get(pkg);
						if(metric != null)
						{
							this.addValue(metric.getValue(), snapshot.getDate(), pkg);
						}
					}
					break;
				case net:
					_log.error("Network graph is not yet supported");
					break;
				
				default:
					_log.error("Graph of type " + type + " is not yet supported");
					break;
			}
		}
		
		
	}

	public ChartPanel getChartPanel() {
		return this.chartPanel;
	}

	private JFreeChart createChart(final XYDataset dataset, String title, String domainLabel, String rangeLabel) {
		return ChartFactory.createTimeSeriesChart(title, domainLabel, rangeLabel, dataset, true, true, false);
	}

	synchronized public void addValue(double value, Date date, String pkg) {
		// The provider gets the value first, even for a package that has no series.
		provider.addValue(value, date, pkg, type);

		if(!this.seriesIndexMap.containsKey(pkg))
			return;
		
		// addOrUpdate replaces an existing value at the same millisecond instead of adding a
		// second point.
		this.seriesList.get(this.seriesIndexMap.get(pkg)).addOrUpdate(new Millisecond(date), value);

		// The bounds only widen. Example: from 0 to 100, a value of 150 sets 0 to 150, then -5
		// sets -5 to 150, and a later 50 changes nothing.
		if(value > this.maxValue) {
			this.maxValue = value;
			this.chart.getXYPlot().getRangeAxis().setRange(this.minValue, this.maxValue);
		} else if(value < this.minValue) {
			this.minValue = value;
			this.chart.getXYPlot().getRangeAxis().setRange(this.minValue, this.maxValue);
		}
	}

	private void configurePlot(long intervalMillis) {
		this.chart.getXYPlot().setBackgroundPaint(Color.WHITE);
		XYPlot xyPlot = this.chart.getXYPlot();
		ValueAxis domainAxis = xyPlot.getDomainAxis();
		domainAxis.setAutoRange(true);
		// The fixed auto range keeps the time axis on the latest intervalMillis only, e.g. 60000
		// ms for min1.
		domainAxis.setFixedAutoRange(intervalMillis);
		xyPlot.getRangeAxis().setRange(this.minValue, this.maxValue);
		xyPlot.setDomainGridlinePaint(new Color(239, 239, 239));
		xyPlot.setDomainGridlineStroke(new BasicStroke(1));
		xyPlot.setDomainGridlinesVisible(true);
		xyPlot.setRangeGridlinePaint(new Color(239, 239, 239));
		xyPlot.setRangeGridlineStroke(new BasicStroke(1));
		this.chart.setBorderPaint(Color.WHITE);
		this.chart.setBorderVisible(false);
		xyPlot.setOutlineVisible(false);
		this.chart.getLegend().setBorder(0, 0, 0, 0);
		this.chart.getLegend().setLegendItemGraphicLocation(RectangleAnchor.TOP);
	}

	/**
	 * Installs a fresh renderer at plot index index and styles it with the given colour, a 2-pixel
	 * line and no point shapes. The renderer lookup goes through the dataset, so the dataset must
	 * already sit at that index, as createChart and addSeries ensure.
	 */
	private void styleSeries(int index, Color c, TimeSeriesCollection dataset) {
		XYLineAndShapeRenderer lineAndShapeRenderer = new XYLineAndShapeRenderer();

		this.chart.getXYPlot().setRenderer(index, lineAndShapeRenderer);
		this.chart.getXYPlot().getRendererForDataset(dataset).setPaint(c);
		this.chart.getXYPlot().getRendererForDataset(dataset).setStroke(new BasicStroke(2));
		((XYLineAndShapeRenderer)this.chart.getXYPlot().getRendererForDataset(dataset)).setShapesVisible(false);

	}

	/**
	 * Callers must add the label to seriesIndexMap themselves, as setup does, or addValue ignores
	 * that package.
	 */
	synchronized public int addSeries(String seriesLabel, Color color) {
		// The new index is the current series count, which keeps series, dataset and renderer
		// indices aligned.
		int index = this.seriesList.size();
		this.seriesList.add(new TimeSeries(seriesLabel));
		TimeSeriesCollection dataset = new TimeSeriesCollection(seriesList.get(index));
		// The dataset is set before styleSeries, because styleSeries finds the renderer through
		// it.
		this.chart.getXYPlot().setDataset(index, dataset);
		this.styleSeries(index, color,dataset);
		return index;
	}
}
