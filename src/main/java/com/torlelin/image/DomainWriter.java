/*
 * Writes a Domain to its XML file in the layout loadDomain reads. A prior copy is kept as ".bkp"
 * when the domain is marked saved, and a renamed domain moves to a new file named after its stored
 * name. After the write, the old file is deleted and listeners get the old and new names. The
 * method is synchronized, so saves of different domains run one at a time.
 */
package com.torlelin.image;

import com.torlelin.imagestudio.command.DomainEvents;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.ProjectManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DomainWriter {
	public static synchronized void save(Domain domain) {
		if (domain.isSaved() && domain.getFile() != null && domain.getFile().exists()) {
			try {
				// A failed backup is only printed; the save goes on.
				FileUtils.copyFile(domain.getFile(), new File(domain.getFile().getParentFile(), domain.getFile().getName() + ".bkp"));
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		File oldFile = domain.getFile();
		// Captured first, because renameTo below overwrites the domain's old name with the stored
		// name.
		String oldName = domain.getOldName();
		if (domain.isNameChanged()) {
			// Clearing the file makes applyName allocate a unique file from the stored name in the
			// current project directory.
			domain.setFile(null);
			domain.renameTo(domain.getStoredName(), true, true);
		}
		
		try {

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder;
			dBuilder = dbFactory.newDocumentBuilder();
			// root elements
			Document doc = dBuilder.newDocument();
			Element domainEl = doc.createElement("domain");

			doc.appendChild(domainEl);
			
			domainEl.setAttribute("fullWindow", Boolean.toString(domain.isFullWindow()));
			// Bounds are omitted for full-window domains, which loadDomain reads back as
			// full-window.
			if (!domain.isFullWindow()) {
				domainEl.setAttribute("synchOffsetX", Integer.toString(domain.getBounds().x));
				domainEl.setAttribute("synchOffsetY", Integer.toString(domain.getBounds().y));

				domainEl.setAttribute("width", Integer.toString(domain.getBounds().width));
				domainEl.setAttribute("height", Integer.toString(domain.getBounds().height));
			}

			if (domain.getStoredName() != null)
				domainEl.setAttribute("name", domain.getStoredName());

			domainEl.setAttribute("fixed", Boolean.toString(domain.isFixed()));

			for (ObjectSource o : domain.getLayers()) {
				if (o instanceof ElementRecord)
					 ((ElementRecord) o).writeTo(domainEl, doc, domain.getFile().getParentFile());
				else { // include file
					Element includeElement = doc.createElement("include");
					String relFile = ProjectManager.getInstance().getCurrentProject().toRelativePath(((Domain) o).getFile());
					includeElement.setAttribute("file", relFile);
					domainEl.appendChild(includeElement);
				}
			}

			// write the content into xml file
			DOMSource source = new DOMSource(doc);
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(domain.getFile()), "UTF-8");
			StreamResult result = new StreamResult(writer);
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer;
			transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(source, result);
			writer.close();
			// Reached only after a complete write; any failure is rethrown wrapped, leaving
			// changed, the rename flag and the old file as they were.
			domain.setChanged(false);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		if (domain.isNameChanged()) {
			// The new file already holds the content, so removing the old one completes the
			// rename.
			oldFile.delete();
			domain.setNameChanged(false);
			DomainEvents.getInstance().domainRenamed(oldName, domain.getStoredName());
		}
	}

}
