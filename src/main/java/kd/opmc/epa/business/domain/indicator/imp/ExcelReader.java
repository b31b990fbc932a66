/*
 * Streams the sheets of an .xlsx package through a SAX parser that passes each sheet's XML to a
 * caller-supplied sheet handler. read walks the package's sheet iterator twice: the first pass
 * collects every sheet name for the handler, and the second parses sheets one at a time through a
 * ReaderWay strategy chosen by a type string. The handler, the parser and the live sheet iterator
 * are shared between read and the strategy, so the strategy reads the current sheet name straight
 * from the iterator. Sheets are handled in package order, and the loop stops as soon as the
 * strategy reports an interrupt.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import com.kingdee.bos.ctrl.common.util.StreamUtil;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;

import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.Comments;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ExcelReader {
	private static final Log log = LogFactory.getLog(ExcelReader.class);
	/**
	 * May be null; when set, it supplies the effective sheet names that decide which sheets are
	 * parsed.
	 */
	protected IndImportStart importStart;

	public ExcelReader(IndImportStart importStart) {
		this.importStart = importStart;
	}

	/**
	 * Always uses the "common" strategy type, which getReaderWay maps to CommonReaderWay.
	 */
	public void read(File file, AbstractSheetHandler sheetHandler, boolean needAllSheet) throws Exception {
		read(file, sheetHandler, "common", needAllSheet);
	}

	public void readByWayType(File file, AbstractSheetHandler sheetHandler, String readerWayType, boolean needAllSheet)
			throws Exception {
		read(file, sheetHandler, readerWayType, needAllSheet);
	}

	public void read(File file, AbstractSheetHandler sheetHandler, String readerWayType, boolean needAllSheet)
			throws Exception {
		log.info("ExcelReader_read_started.");
		log.info("ExcelReader_read_filePath=" + file.getPath());

		OPCPackage pkg = OPCPackage.open(file, PackageAccess.READ);
		try {
		XSSFReader xssfReader = new XSSFReader(pkg);
		// This first pass only gathers sheet names; the streams are advanced and closed here but never read.
		Iterator<InputStream> sheets = xssfReader.getSheetsData();
		List<String> allSheetNames = new LinkedList<String>();
		while (sheets.hasNext()) {
			StreamUtil.closeStream(sheets.next());
			String sheetName = ((XSSFReader.SheetIterator) sheets).getSheetName();
			allSheetNames.add(sheetName);
		}
		sheetHandler.setAllSheetNames(allSheetNames);
		if (importStart != null) {
			sheetHandler.setEffectSheetNames(importStart.getImportContext().getEffectSheetNames());
		}
		// A fresh iterator is needed because the first one is exhausted, and the strategy keeps a
		// reference to this second one.
		sheets = xssfReader.getSheetsData();
		// The handler gets the workbook-wide shared strings and styles before any sheet is parsed.
		sheetHandler.setSharedStringsTable((SharedStringsTable) (Object) xssfReader.getSharedStringsTable());
		sheetHandler.setStylesTable(xssfReader.getStylesTable());
		// 创建 SAX 解析器
		XMLReader reader = XMLReaderFactory.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");

		// 解决XXE 漏洞
		reader.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);

		// One parser and one handler are reused for every sheet.
		reader.setContentHandler(sheetHandler);
		ReaderWay readerWay = getReaderWay(readerWayType, sheetHandler, reader, (XSSFReader.SheetIterator) sheets);
		while (sheets.hasNext()) {
			InputStream sheet = sheets.next();
			String sheetName = ((XSSFReader.SheetIterator) sheets).getSheetName();
			// Interrupt is checked before each sheet, so a handler that raises its flag while
			// parsing one sheet stops the next from being parsed; in CommonReaderWay a blank sheet
			// name also ends the loop.
			if (readerWay.interrupt(sheet, sheetName)) {
				break;
			}
			try {
				// Without needAllSheet, sheets whose names end in "DDM" are skipped, and when
				// importStart exists only its effective sheet names are parsed; for example, with
				// effective names [A], the sheets A, ADDM and B yield only A.
				if (needAllSheet) {
					readerWay.handle(sheet, sheetName);
				} else {
					if (!(sheetName.endsWith("DDM"))) {
						if ((importStart == null) || (importStart.getImportContext().getEffectSheetNames()
								.contains(sheetName))) {
							readerWay.handle(sheet, sheetName);
						}
					}
				}
			} catch (KDBizException e) {
				// Business errors with code "908" are logged and the loop continues with the next
				// sheet; any other code propagates and ends the read.
				if (e.getErrorCode().getCode().equals("908")) {
					log.error(e);
				} else {
					throw e;
				}
			} finally {
				// Each sheet stream is closed here, whether the strategy parsed it, closed it or
				// skipped it.
				StreamUtil.closeStream(sheet);
			}
		}
		} finally {
			pkg.revert();
		}
	}

	private ReaderWay getReaderWay(String readerWayType, AbstractSheetHandler sheetHandler, XMLReader parser,
			XSSFReader.SheetIterator sheets) {
		// Blank and unknown types fall back to CommonReaderWay; matching ignores case, so "FAIL"
		// selects FailReaderWay.
		if (StringUtils.isBlank(readerWayType))
			return new CommonReaderWay(sheetHandler, parser, sheets);
		switch (readerWayType.toLowerCase(Locale.ENGLISH)) {
		case "fail":
			return new FailReaderWay(sheetHandler, parser, sheets);
		case "sensitive":
			return new SensitiveReaderWay(sheetHandler, parser, sheets);
		}
		return new CommonReaderWay(sheetHandler, parser, sheets);
	}

	/**
	 * A strategy that parses one sheet stream and decides, before that sheet is parsed, whether
	 * the loop must stop.
	 */
	interface ReaderWay {
		void handle(InputStream paramInputStream, String paramString) throws Exception;

		boolean interrupt(InputStream paramInputStream, String paramString);
	}

	static class CommonReaderWay implements ReaderWay {
		protected AbstractSheetHandler sheetHandler;
		protected XMLReader parser;
		protected XSSFReader.SheetIterator sheets;

		public CommonReaderWay(AbstractSheetHandler sheetHandler, XMLReader parser, XSSFReader.SheetIterator sheets) {
			this.sheetHandler = sheetHandler;
			this.parser = parser;
			this.sheets = sheets;
		}

		public void handle(InputStream sheet, String sheetName) throws Exception {
			InputSource sheetSource = new InputSource(sheet);
			// The name is read from the shared iterator, which points at the same sheet as the
			// sheetName argument.
			this.sheetHandler.setCurrentSheetName(this.sheets.getSheetName());
			if (StringUtils.isNotBlank(this.sheets.getSheetName())) {
				this.parser.parse(sheetSource);
				sheet.close();
			}
		}

		/**
		 * A blank current sheet name always stops the loop; otherwise the handler's interrupt flag
		 * decides.
		 */
		public boolean interrupt(InputStream sheet, String sheetName) {
			if (StringUtils.isNotBlank(this.sheets.getSheetName())) {
				return this.sheetHandler.isInterrupt();
			}
			return true;
		}
	}

	/**
	 * Parses like CommonReaderWay, but first passes the sheet's comments, if there are any, to the
	 * handler under the sheet name.
	 */
	static class FailReaderWay extends ExcelReader.CommonReaderWay {
		public FailReaderWay(AbstractSheetHandler sheetHandler, XMLReader parser, XSSFReader.SheetIterator sheets) {
			super(sheetHandler, parser, sheets);
		}

		public void handle(InputStream sheet, String sheetName) throws Exception {
			InputSource sheetSource = new InputSource(sheet);
			String curSheetName = this.sheets.getSheetName();
			if (StringUtils.isNotBlank(curSheetName)) {
				this.sheetHandler.setCurrentSheetName(curSheetName);
				Comments comments = this.sheets.getSheetComments();
				if (comments != null) {
					this.sheetHandler.addSheetComments(curSheetName, (CommentsTable) (Object) comments);
				}
				this.parser.parse(sheetSource);
				sheet.close();
			}
		}
	}

	/**
	 * Parses the first sheet it is given, and after that only a sheet named
	 * "sensitive_fields_sheet".
	 */
	static class SensitiveReaderWay extends ExcelReader.CommonReaderWay {
		private int count = 0;

		public SensitiveReaderWay(AbstractSheetHandler sheetHandler, XMLReader parser,
				XSSFReader.SheetIterator sheets) {
			super(sheetHandler, parser, sheets);
		}

		public void handle(InputStream sheet, String sheetName) throws Exception {
			// count is incremented on every call, so the first call always parses; for example,
			// the sheets X, Y and sensitive_fields_sheet lead to X and the last one being parsed.
			if ((this.count++ == 0) || ((StringUtils.isNotBlank(sheetName)) && (StringUtils.equals(sheetName,
					"sensitive_fields_sheet")))) {
				super.handle(sheet, sheetName);
			}
		}
	}
}
