/*
 * Renders Velocity templates found under templateDir into HTML files in outputDir. The constructor
 * configures and starts one engine and one context per writer. Every render call adds its data to
 * that same context, so values put by an earlier call stay visible to later templates unless
 * replaced. renderSummary writes one index page from a list of summaries; renderReportsTo writes
 * one page per Report.
 */
package com.torlelin.report;

import com.torlelin.application.StudioConfig;
import com.torlelin.image.agent.report.HtmlGraphData;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.report.model.Report;
import com.torlelin.report.model.SummaryReportInfo;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class HtmlReportWriter {
	
	VelocityEngine engine = new VelocityEngine();
	private VelocityContext velocityContext;
	private String outputDir;
	private String templateDir;
	
	public HtmlReportWriter(String templateDir, String outputDir) {	
		this.templateDir = templateDir;
		this.outputDir = outputDir;
		init();
	}
	
	public void init() {
		// configure Velocity
		engine.setProperty("file.resource.loader.path", templateDir);
		// Velocity writes its own log to velocity.log in the application working directory.
		engine.setProperty("runtime.log", new File(AppConfiguration.getWorkingDir() + File.separator + "velocity.log").getAbsolutePath());

		// init Velocity
		try {
			engine.init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// passing data to Velocity
		this.velocityContext = new VelocityContext();
		// Putting the classes themselves in the context lets templates call their static methods,
		// such as escaping text for HTML.
		velocityContext.put("StringUtils", StringUtils.class);
		velocityContext.put("StringEscapeUtils", StringEscapeUtils.class);
	}

	@SneakyThrows
	public void renderSummary(String txSummaryFile, List<SummaryReportInfo> reports, HtmlGraphData graphData, 
			String velocityTemplate) {
		Template template = engine.getTemplate(velocityTemplate);
		if(txSummaryFile != null) velocityContext.put("txSummaryFile", txSummaryFile); 
		velocityContext.put("reports", reports);
		if(graphData != null) velocityContext.put("graphData", graphData);
		velocityContext.put("isSilk", new Boolean(StudioConfig.silk));
		velocityContext.put("isManual", new Boolean(StudioConfig.manualMode));
		File indexFile = new File(outputDir + File.separator + "index.html");
		if (indexFile.exists())
			indexFile.delete();
		FileWriter writer = new FileWriter(indexFile);
		template.merge(velocityContext, writer);
		writer.close();
	}
	
	public void renderReports(String velocityTemplate, Report... reports) {
		renderReportsTo(velocityTemplate, null, reports);
	}	

	@SneakyThrows
	public void renderReportsTo(String velocityTemplate, String fileName, Report... reports) {
		Template template = engine.getTemplate(velocityTemplate);
		if (fileName == null)
			fileName = "index.html";
		// The first report goes to fileName, each later one to fileName with its number, e.g.
		// index1.html, so that no report overwrites another.
		int index = 0;
		for (Report report : reports) {
			velocityContext.put("report", report);
			// Every page gets the same fixed monitor file name, monitor.csv.
			velocityContext.put("monitorCsvFile", "monitor.csv");
			File indexFile = new File(outputDir + File.separator + (index == 0 ? fileName
					: FilenameUtils.getBaseName(fileName) + index + "." + FilenameUtils.getExtension(fileName)));
			index++;
			if (indexFile.exists())
				indexFile.delete();
			FileWriter writer = new FileWriter(indexFile);
			template.merge(velocityContext, writer);
			writer.close();
		}
	}

	public String getOutputDir() {
		return outputDir;
	}

	/**
	 * Paths are built on each render call, so a new directory applies from the next render on.
	 */
	public void setOutputDir(String outputDir) {
		this.outputDir = outputDir;
	}
}
