/*
 * Recognizes text in images with Tesseract through Tess4J, and either returns it as a string
 * (readText) or finds the rectangles where a given string or regexp occurs (findText). Both entry
 * points first check the license for the language and optionally turn the image black and white
 * around a color. They then call analyzeImage, which crops to the region, converts to gray,
 * round-trips the image through a 300 DPI temporary PNG and runs Tesseract under the C locale.
 * collectCharacters flattens the recognized words into one OcrCharacter list, with a space after
 * each word and a newline before each word lying below the previous one; findText maps index
 * ranges of that list back to rectangles with unionBounds. The single instance comes from
 * getInstance, while the language list and tessdata path are static and loaded on the first
 * analysis.
 */
package com.torlelin.image.ocr;

import com.torlelin.image.ImageUtils;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.licenseutil.LicenseManager2;
import com.torlelin.logging.Log4jConfigurator;
import com.torlelin.utils.DontObfuscate;
import com.torlelin.utils.Platform2;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import net.sourceforge.tess4j.TessAPI1;
import net.sourceforge.tess4j.Tesseract1;
import net.sourceforge.tess4j.Word;

import org.apache.log4j.Logger;

public class OcrHelper 
{
	private static Logger _log = Logger.getLogger(OcrHelper.class);

	/**
	 * Assigned only in getInstance, so the defaults init reads come from the project that is
	 * current at the first call.
	 */
	private static OcrHelper instance = null;
	/**
	 * Folder TEXT under the application data dir that receives the temporary PNGs; fixed once by
	 * the static initializer.
	 */
	private static final File tempDir;
	
	
	/**
	 * Synchronized so concurrent first calls create one instance and run init exactly once.
	 */
	public synchronized static OcrHelper getInstance() 
	{
		if (instance == null) 
		{
			instance = new OcrHelper();
			instance.init();
		}
		return instance;
	}
	
	private Process process = null;
	private int requestCount = 0;
	/**
	 * Stays -1 when ocr.reset.cycle is absent, empty or not an integer.
	 */
	private int resetCycle = -1;
	/**
	 * Default analyze-all flag from the project, used by readText and findText whenever their
	 * requestedZoom is -1.
	 */
	private boolean analyzeAll = false;
	/**
	 * Default zoom from the project property ocr.zoom, used in place of requestedZoom when that is
	 * -1; stays 1 if the property is missing or not an integer.
	 */
	private int zoom = 1;
	
	/**
	 * Language names taken from the .traineddata files in tessdata; stays null if listing them
	 * throws, in which case loadLanguages tries again on its next call.
	 */
	private static List <String> availableLanguages = null;
	/**
	 * Canonical path of the tessdata folder, always ending with the platform separator.
	 */
	private static String tessDataPath;
	
	/**
	 * False only when debug.ocr is exactly "true", in which case the temporary PNGs are left in
	 * the TEXT folder.
	 */
	private boolean deleteTempFiles;
	static 
	{
		// Runs when the class is loaded, before the constructor, so tempDir is already set when
		// the constructor creates it.
		AppConfiguration.getInstance();
		tempDir = new File(AppConfiguration.getDataDir(), "TEXT");
	}

	private OcrHelper() 
	{
		deleteTempFiles = !"true".equals(AppConfiguration.getInstance().getProperty("debug.ocr"));
		// The alias map is static and filled here; put replaces existing keys, so these eight
		// LANG_ codes map to Tesseract language names for resolveLanguage.
		languageAliases.put("LANG_ENG", "eng");
		languageAliases.put("LANG_GER", "deu");
		languageAliases.put("LANG_FRE", "fra");
		languageAliases.put("LANG_ITA", "ita");
		languageAliases.put("LANG_JPN", "jpn");
		languageAliases.put("LANG_CHS", "chi_sim");
		languageAliases.put("LANG_CHT", "chi_tra");
		languageAliases.put("LANG_SPA", "spa");
		
		if (!tempDir.exists()) 
		{
			tempDir.mkdirs();
		}
	}

	/**
	 * Requires a current project in ProjectManager, since its properties are dereferenced without
	 * a null check.
	 */
	private void init() {
		String resetCycleText = AppConfiguration.getInstance().getProperty("ocr.reset.cycle");
		// A value that fails to parse is only logged, so resetCycle keeps -1.
		if (resetCycleText != null && !resetCycleText.isEmpty()) {
			try {
				resetCycle = Integer.parseInt(resetCycleText);
			} catch (Exception e) {
				_log.info("ocr.reset.cycle should be an integer will be ignored");
			}
		}
		if (resetCycle > 0 && Platform2.isNotOsx()) {
		}
		AppConfiguration.getInstance();
		final File textDir = new File(AppConfiguration.getDataDir(), "TEXT");
		textDir.mkdirs();

		
		// Only the exact string "true" turns analyze-all on; anything else, including null, leaves
		// it false.
		analyzeAll = "true".equals(ProjectManager.getInstance().getCurrentProject().getProperty("ocr.analyze.all"));
		String zoomText = ProjectManager.getInstance().getCurrentProject().getProperty("ocr.zoom");
		if (zoomText != null) {
			try {
				zoom = Integer.parseInt(zoomText);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		requestCount = 0;
	}
	
	/**
	 * Static and synchronized, so the languages and data path are set up once for all callers;
	 * later calls return at once while availableLanguages is non-null.
	 */
	private synchronized static void loadLanguages() 
	{
		if (availableLanguages == null) 
		{
			try 
			{
				// The version is used only in the log line below.
				String version = TessAPI1.TessVersion();			    
			    
			    
			    File dir = tessDataDir();
			    if(dir.exists() && dir.isDirectory()) {
			    	// The name is cut at the first dot, so "chi_sim.traineddata" becomes
			    	// "chi_sim".
			    	availableLanguages = Arrays.stream(dir.list())
					    	.filter(n -> n.endsWith(".traineddata"))
					    	.map(n -> n.substring(0, n.indexOf(".")))
					    	.collect(Collectors.toList());
			    } else {
			    	// Caught just below and only logged, leaving availableLanguages null.
			    	throw new IllegalStateException("tessdata folder [" + dir.getAbsolutePath() + "] not ok");
			    }
			    
				_log.info("Loaded Tesseract version " + version + ", languages: " + availableLanguages);
			} 
			catch (Exception e) 
			{
				_log.error("Unable to init Tesseract process", e);
			}
			
			// The data path is the tessdata folder itself (where the Tesseract 5 library reads the
			// language files), with a separator at the end; this runs even if listing the languages
			// failed above.
			File dir = tessDataDir();
		    try {
		    	tessDataPath = dir.getAbsoluteFile().getCanonicalPath();
		    	if(!tessDataPath.endsWith(File.separator)) {
		    		tessDataPath += File.separator;
		    	}
		    } catch(IOException e) {	
		    	// An unresolvable path aborts loadLanguages, and with it analyzeImage, with an
		    	// unchecked exception.
		    	throw new IllegalStateException("could not resolve path " + dir, e);
		    }
		}		
	}
	
	/**
	 * Crops to the region unless pAnalyzeAll or pAnalyzeSubImageWords is set, recognizes the
	 * resulting image and returns its characters in reading order; boxes are relative to whatever
	 * image was passed to Tesseract.
	 */
	private ArrayList<OcrCharacter> analyzeImage(BufferedImage image, final int zoom, String filter, Rectangle region, boolean pAnalyzeAll, String pTextFilter, int paddingX, int paddingY, String lang, boolean pAnalyzeSubImageWords) 
	{
		_log.debug("OCR analyzeImage: z=" + zoom + ", t=" + filter + ", pa=" + pAnalyzeAll + ", tf=" + pTextFilter);
		final boolean analyzeAll;
		BufferedImage subImage;
		// Only a region with both x and y equal to 0 is replaced; the new Rectangle leaves the
		// caller's object untouched, whereas the clamping below writes into the caller's
		// Rectangle.
		if(region != null && region.getX() == 0 && region.getY() == 0) {
			// a region at the origin is shifted to start at (1, 1)
			region = new Rectangle(1, 1, region.width, region.height);
		}
		// Clamping example: with a 100x50 image, region (90, 10, 30, 60) gets width 100 - 90 = 10
		// and height 50 - 10 = 40.
		if (!pAnalyzeAll && !pAnalyzeSubImageWords && region != null) 
		{
			if (region.x < 0) 
			{
				region.x = 0;
			}
			if (region.y < 0) 
			{
				region.y = 0;
			}
			if (region.x + region.width > image.getWidth()) 
			{
				region.width = image.getWidth() - region.x;
			}
			if (region.y + region.height > image.getHeight()) 
			{
				region.height = image.getHeight() - region.y;
			}
			// getSubimage shares pixels with the parent, and the boxes Tesseract returns are then
			// relative to this crop, not to the full image.
			subImage = image.getSubimage(region.x, region.y, region.width, region.height);
			analyzeAll = false;
		} 
		else 
		{
			// Without cropping, boxes stay in full-image coordinates, the same space as region, so
			// region.contains in collectCharacters compares like with like.
			subImage = image;
			analyzeAll = pAnalyzeAll;
		}

		ArrayList<OcrCharacter> retArr = new ArrayList<OcrCharacter>();

		// Must run before setDatapath and resolveLanguage, which read tessDataPath and
		// availableLanguages.
		loadLanguages();

		// A fresh Tesseract1 is built for every call, so no engine state carries over between
		// requests.
		Tesseract1 tesseract = new Tesseract1();
		tesseract.setDatapath(tessDataPath);
		String resolvedLanguage = resolveLanguage(lang);
		
		tesseract.setLanguage(resolvedLanguage.toLowerCase());
		if("eng".equalsIgnoreCase(resolvedLanguage))
			tesseract.setOcrEngineMode(TessAPI1.TessOcrEngineMode.OEM_TESSERACT_LSTM_COMBINED);
		else
			tesseract.setOcrEngineMode(TessAPI1.TessOcrEngineMode.OEM_TESSERACT_ONLY);
		tesseract.setOcrEngineMode(TessAPI1.TessOcrEngineMode.OEM_TESSERACT_ONLY);
		
		tesseract.setPageSegMode(TessAPI1.TessPageSegMode.PSM_AUTO);
		
		
		// Drawing into a TYPE_BYTE_GRAY image converts the pixels to gray.
		subImage = toGrayscale(subImage);

		// the image is written with 300 DPI and read back
		File imgFile = saveTempPng(subImage);
		
		// If reading back fails, the grayscale image is used as it is; the file is removed either
		// way unless debug.ocr is set.
		try {
			subImage = ImageIO.read(imgFile);
		} catch (IOException e) {
			_log.warn("Could not ensure DPI", e);
		} finally {
			if(deleteTempFiles) {
				imgFile.delete();
			}
		}
		
		// Copied into a final variable so the lambda below can use it.
		final BufferedImage finalImg = subImage;
		final LinkedList<net.sourceforge.tess4j.Word> words = new LinkedList<>();
		NativeLocaleUtils.runWithBasicLocale(() -> {
			words.addAll(tesseract.getWords(finalImg, TessAPI1.TessPageIteratorLevel.RIL_WORD));
		});
		
				
		// Gets the region after the origin shift and clamping above.
		collectCharacters(retArr, words, region, analyzeAll, pAnalyzeSubImageWords);		
		
		return retArr;
	}

	private BufferedImage toGrayscale(BufferedImage subImage) {
		BufferedImage grayImg = new BufferedImage(subImage.getWidth(), subImage.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		Graphics g = grayImg.getGraphics();
		g.drawImage(subImage, 0, 0, null);
		g.dispose();
		return grayImg;
	}

	/**
	 * An IOException while saving becomes an unchecked exception that aborts analyzeImage.
	 */
	private File saveTempPng(BufferedImage img) {
		File imgFile = new File(tempDir, ""+System.currentTimeMillis() + ".png");
		try {
			ImageUtils.saveWithDpi(imgFile, img, 300);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return imgFile;
	}

	/**
	 * Relative to the working directory of the process.
	 */
	private static File tessDataDir() {
		return new File("./bin/ocr/tessdata");
	}
	
	/**
	 * Null or empty gives "eng"; an alias such as LANG_GER becomes "deu", other names are kept as
	 * they are, and any result with no traineddata file falls back to "eng".
	 */
	private String resolveLanguage(String pLang) 
	{
		if(pLang == null || pLang.isEmpty()) {
			pLang = "eng";
		}
		
		if(languageAliases.containsKey(pLang)) {
			pLang = languageAliases.get(pLang);
		}
		
		if(availableLanguages.contains(pLang)) {
			return pLang;
		} else {
			_log.warn("Language [" + pLang + "] was not found, defaulting to [eng]");
			return "eng";
		}
	}

	/**
	 * Every character of a word gets that word's box and confidence, a space entry closes each
	 * word, and a newline entry goes before each word that starts below the previous one.
	 */
	private void collectCharacters(ArrayList<OcrCharacter> retArr,
			List<net.sourceforge.tess4j.Word> words, Rectangle region, boolean pAnalyzeAll, boolean pAnalyzeSubImageWords) {
		OcrCharacter sb;
		Rectangle lastWordRec = null;
		// whether the last added character lay inside the region
		boolean intersectWithRegion = false;
		
		for(Word word : words) {
			final String wordStr = word.getText();			
			final Rectangle currentWordBoundingBox = word.getBoundingBox();
						
			// The first word never gets a newline, because lastWordRec is still null.
			boolean onNewLine = isOnNewLine(currentWordBoundingBox, lastWordRec);
			if(onNewLine) {
				// The newline takes the box of the word that ended the line.
				retArr.add(newLineCharacter(lastWordRec));
			}
			lastWordRec = currentWordBoundingBox;
			
			if(wordStr.length() > 0) {
				for(int i = 0; i < wordStr.length(); i++) {
					sb = new OcrCharacter();
					sb.ch = wordStr.charAt(i);
					// The cast truncates, so a confidence of 87.9 becomes 87.
					sb.confidence = (int) word.getConfidence();
					// All characters of a word share the word box, so bounds built from part of a
					// word still cover the whole word.
					sb.rec = word.getBoundingBox();

					boolean useChar = false;
		
					if (pAnalyzeAll && !pAnalyzeSubImageWords) {

						// Only runs when pAnalyzeAll is set without sub-image words; a null
						// region stands for the whole image.
						boolean allInvalid = sb.rec.width == 0 && sb.rec.height == 0;
						// contains requires the box to lie fully inside region.
						useChar = region == null || region.contains(sb.rec);
						
						// zero-size characters are skipped unless the last added character lay inside the region
						if (allInvalid && !intersectWithRegion) {
							continue;
						}
					}
					// useChar only feeds intersectWithRegion; a character outside the region is
					// still added.
					retArr.add(sb);
					intersectWithRegion = useChar;
				}
				// A space follows every non-empty word, including the last, so non-empty text
				// always ends in a space.
				sb = new OcrCharacter();
				sb.ch = ' ';
				sb.confidence = (int) word.getConfidence();
				sb.rec = word.getBoundingBox();
				retArr.add(sb);
			} else {
				// An empty word adds nothing, yet it has already set lastWordRec for the next
				// newline test.
				System.out.println("got empty word");
		    }
		}    
	}

	private OcrCharacter newLineCharacter(Rectangle lastWordRec) {
		OcrCharacter character = new OcrCharacter();
		character.ch = '\n';
		character.confidence = 100;
		character.rec = lastWordRec;
		return character;
	}

	/**
	 * Example: a previous word at y 10 with height 20 ends at 30, so a word at y 31 starts a new
	 * line and one at y 30 does not.
	 */
	private boolean isOnNewLine(Rectangle currentWordRec, Rectangle lastWordRec) {
		if(currentWordRec == null || lastWordRec == null) {
			return false;
		}
		return lastWordRec.getY() + lastWordRec.getHeight() < currentWordRec.getY();
	}	

	/**
	 * Returns the recognized characters concatenated, newlines and word-separating spaces
	 * included.
	 */
	public String readText(BufferedImage image, Rectangle region, int requestedZoom, boolean requestedAnalyzeAll, boolean ignoreLightText, String textFilter, String color, int bwtol, String text, String lang) {
		checkLicense(lang);
		image = preprocess(image, color, bwtol);
		int localZoom = zoom;
		boolean localAnalyzeAll = analyzeAll;
		// Any requestedZoom other than -1 overrides both the configured zoom and the analyze-all flag.
		if (requestedZoom != -1) {
			localZoom = requestedZoom;
			localAnalyzeAll = requestedAnalyzeAll;
		}
		// A color request adds 5 pixels of padding on each axis.
		int paddingX = 0, paddingY = 0;
		if (color != null) {
			paddingX = 5;
			paddingY = 5;
		}
		ArrayList<OcrCharacter> characters = analyzeImage(image, localZoom, text, region, localAnalyzeAll, textFilter, paddingX, paddingY, lang, false);
		StringBuffer textBuffer = new StringBuffer();
		StringBuffer light = new StringBuffer();
		for (OcrCharacter c : characters) {
			boolean usePosNeg = true;
			// light characters are left out of the result
			if (ignoreLightText && c.color != Integer.MIN_VALUE) {				
				// A character counts as light when all three channels exceed 128, e.g. 0xC8C8C8
				// with 200 in each.
				int r = (c.color >> 16) & 0xFF;
				int g = (c.color >> 8) & 0xFF;
				int br = c.color & 0xFF;
				if (r > 128 && g > 128 && br > 128) {
					usePosNeg = false;
					light.append(c.ch);
				}
			}
			if (usePosNeg) {
				textBuffer.append(c.toString());
			}
		}
		
		String ret = textBuffer.toString();
		// The whole recognized text is written to the log at info level.
		_log.info(ret);
		return ret;
	}

	/**
	 * Runs before any image work, so an unlicensed language fails with a RuntimeException before
	 * OCR starts.
	 */
	private void checkLicense(String lang) {
		if(!LicenseManager2.getInstance().hasFeature(lang, "clientID:General:UI")) {
			String message = "The language " + lang + " is not included in your current license.";
			_log.error(message);
			throw new RuntimeException(message);
		}
		
	}

	/**
	 * Indices are inclusive, and spaces and newlines are skipped; e.g. boxes (10, 5, 20, 10) and
	 * (40, 6, 15, 12) give (10, 5, 45, 13). If only spaces and newlines are in range, x and y stay
	 * Integer.MAX_VALUE and width and height become -1 - Integer.MAX_VALUE.
	 */
	private static Rectangle unionBounds(ArrayList<OcrCharacter> characters, int min, int max) {
		Rectangle br = new Rectangle();
		int minX = Integer.MAX_VALUE, maxX = -1, minY = Integer.MAX_VALUE, maxY = -1;
		for (int i = min; i <= max; i++) {
			OcrCharacter c = characters.get(i);
			if (c.ch == ' ' || c.ch == '\n') {
				continue;
			}
			
			if (c.rec.x < minX) {
				minX = c.rec.x;
			}
			if (c.rec.y < minY) {
				minY = c.rec.y;
			}
			if ((c.rec.x + c.rec.width) > maxX) {
				maxX = c.rec.x + c.rec.width;
			}
			if ((c.rec.y + c.rec.height) > maxY) {
				maxY = c.rec.y + c.rec.height;
			}
		}
		br.x = minX;
		br.y = minY;
		br.width = maxX - minX;
		br.height = maxY - minY;
		return br;
	}

	static ArrayList<Object> cache = new ArrayList<Object>();
	
	
	/**
	 * Strips a "b:" prefix in any case, then parses "0x" values as hex (e.g. "b:0xFF0000" gives
	 * 16711680) and other values as decimal; a bwtol outside 1 to 100 becomes 38.
	 */
	private BufferedImage preprocess(BufferedImage image, String color, int bwtol) {
		if (color == null) {
			return image;
		}
		int colorValue;
		if (color.toLowerCase().startsWith("b:")) {
			color = color.substring(2);
		}
		if (color.startsWith("0x")) {
			colorValue = Integer.parseInt(color.substring(2), 16);
		} else {
			colorValue = Integer.parseInt(color);
		}
		if (bwtol < 1 || bwtol > 100) {
			bwtol = 38;		
		}
		return ImageUtils.toBlackAndWhite(image, colorValue, bwtol, 5);
	}
	
	private static final Map<String, String> languageAliases = new ConcurrentHashMap<>();
	/**
	 * Returns one match per occurrence of text, either as a literal character sequence or, after a
	 * "regexp:" prefix, as a Java regular expression over the recognized characters.
	 */
	public OcrMatch[] findText(String text, BufferedImage imageData, Rectangle region, boolean caseInsensitive, int requestedZoom, boolean requestedAnalyzeAll, boolean filterColors, String textFilter, String color, int bwtol, String lang, boolean pAnalyzeSubImageWords, Rectangle subImageRegion, boolean searchWholeImage) {
		checkLicense(lang);
		imageData = preprocess(imageData, color, bwtol);
		int localZoom = zoom;
		boolean localAnalyzeAll = analyzeAll;
		if (requestedZoom != -1) {
			localZoom = requestedZoom;
			localAnalyzeAll = requestedAnalyzeAll;
		}
		// textIndex is the position reached in the search text; recMinIndex is the list index
		// where the current partial match began.
		int textIndex = 0, recMinIndex = 0;
		int paddingX = 0, paddingY = 0;
		
		// The "b:" prefix is stripped from this local copy only to set invert, since preprocess
		// strips its own copy.
		boolean invert = false;
		if (color != null) {
			paddingX = 5;
			paddingY = 5;
			
			if (color.toLowerCase().startsWith("b:")) {
				invert = true;
				color = color.substring(2);
			}
		}

		// Regex searches and a null text give no filter; the regexp check after the analysis throws on a
		// null text.
		String analyzeImageFilter = text == null || text.toLowerCase().startsWith("regexp:") ? null : text;
		// searchWholeImage drops the filter in either search mode.
		ArrayList<OcrCharacter> chars = analyzeImage(imageData, localZoom, searchWholeImage ? null : analyzeImageFilter, region, localAnalyzeAll, textFilter, paddingX, paddingY, lang, pAnalyzeSubImageWords);
		ArrayList<OcrMatch> retval = new ArrayList<OcrMatch>();
		if (text.toLowerCase().startsWith("regexp:")) {
			StringBuffer ocrText = new StringBuffer();
			for (int i = 0; i < chars.size(); i++) {
				final OcrCharacter c = chars.get(i);
				ocrText.append(c.ch);
			}
			Pattern pattern = null;
			if (caseInsensitive) {
				// The prefix test ignores case, so "REGEXP:ab+" compiles the pattern "ab+".
				pattern = Pattern.compile(text.substring(7), Pattern.CASE_INSENSITIVE);
			} else {
				pattern = Pattern.compile(text.substring(7));
			}
			
			// The searched text holds exactly one character per list entry, so matcher positions
			// index straight into chars.
			final Matcher matcher = pattern.matcher(ocrText.toString());
			for (int i = 0; matcher.find(i); i = matcher.end() + 1) {
				OcrMatch match = new OcrMatch();
				// The union runs from the start up to and including the last matched character;
				// spaces and newlines in the range do not count.
				match.rec = unionBounds(chars, matcher.start(), matcher.end() - 1);
				// Color, language and font size of a match are taken from its first character.
				match.color = chars.get(matcher.start()).color;
				match.bgColor = chars.get(matcher.start()).bgColor;
				match.colorName = ImageUtils.closestColor(chars.get(matcher.start()).color).name();
				match.bgColorName = ImageUtils.closestColor(chars.get(matcher.start()).bgColor).name();
				match.language = chars.get(matcher.start()).language;
				match.fontSize = chars.get(matcher.start()).fontSize;
				retval.add(match);
			}
		} else {
			StringBuffer ocrText = new StringBuffer();
			for (int i = 0; i < chars.size(); i++) {
				final OcrCharacter c = chars.get(i);
				boolean usePosNeg = true;
				// characters of the filtered brightness are not matched
				if (filterColors && c.color != Integer.MIN_VALUE) {
					if (invert) {
						int r = (c.color >> 16) & 0xFF;
						int g = (c.color >> 8) & 0xFF;
						int b = c.color & 0xFF;
						if (r < 128 && g < 128 && b < 128) {
							usePosNeg = false;
							ocrText.append(c.ch);
						}						
					} else {					
						int r = (c.color >> 16) & 0xFF;
						int g = (c.color >> 8) & 0xFF;
						int b = c.color & 0xFF;
						if (r > 128 && g > 128 && b > 128) {
							usePosNeg = false;
							ocrText.append(c.ch);
						}
					}
				}
				if (usePosNeg) {
				
					// A newline drops any partial match, so a literal match never spans two lines.
					if (c.ch == '\n') {
						textIndex = 0;
					} else {
						char ch = ' ';
						if (text.length() > textIndex) {
							ch = text.charAt(textIndex);
						}
						
						// A mismatch after a partial match resumes the search one character
						// after where that partial match began, so "aab" is found in "aaab".
						if (!caseInsensitive && c.ch == ch || caseInsensitive && Character.toLowerCase(c.ch) == Character.toLowerCase(ch)) {
							if (textIndex == 0) {
								recMinIndex = i;
							}
							textIndex++;
							// Example: searching "ab" in x, a, b, space sets recMinIndex to 1 at
							// 'a' and completes at 'b', giving bounds over indices 1 to 2.
							if (textIndex >= text.length()) {
								OcrMatch match = new OcrMatch();
								match.rec = unionBounds(chars, recMinIndex, i);
								match.color = chars.get(recMinIndex).color;
								match.bgColor = chars.get(recMinIndex).bgColor;
								match.colorName = ImageUtils.closestColor(chars.get(recMinIndex).color).name();
								match.bgColorName = ImageUtils.closestColor(chars.get(recMinIndex).bgColor).name();
								match.language = chars.get(recMinIndex).language;
								match.fontSize = chars.get(recMinIndex).fontSize;
								retval.add(match);
								textIndex = 0;
								// The next scan starts after the matched characters, so literal
								// matches never overlap.
								recMinIndex = i;
							}							
						} else {
							if (textIndex > 0) {
								i = recMinIndex;
							}
							textIndex = 0;
						}
					}
				}
			}
			Log4jConfigurator.getLogger(this).info(ocrText.toString());
		}
		
		// subImageRegion must be non-null here, since Rectangle.intersects reads its fields;
		// matches not touching it are dropped.
		if (pAnalyzeSubImageWords) {
			// Iterates over a copy so that removing from retval does not disturb the loop.
			for (OcrMatch match : (ArrayList<OcrMatch>)retval.clone()) {		
				if (!match.rec.intersects(subImageRegion)) {
					retval.remove(match);
				}
			}
		}
		return retval.toArray(new OcrMatch[0]);
	}
	
	@DontObfuscate
	public interface NativeLocaleUtils extends Library {
	    NativeLocaleUtils INSTANCE = Native.loadLibrary(
	            Platform.isWindows() ? "msvcrt" : "c",
	            NativeLocaleUtils.class);
	    int LC_ALL = 0;

	    String setlocale(int category, String locale);

	    /**
	     * setlocale with null only queries the current locale; the old locale is restored in
	     * finally even if r throws, and because the C locale is process-wide, other threads see
	     * "C" while r runs.
	     */
	    static void runWithBasicLocale(Runnable r) {
	        String oldLocale = INSTANCE.setlocale(LC_ALL, null);
	        INSTANCE.setlocale(LC_ALL, "C");
	        try {
	            r.run();
	        } finally {
	            INSTANCE.setlocale(LC_ALL, oldLocale);
	        }
	    }
	}

}
