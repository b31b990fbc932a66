/*
 * Rebuilds the parsed import file into up to two streamed workbooks: a full copy with a result
 * column, skipped when only an error report is wanted, and a copy holding just the rows that carry
 * errors. handleRow passes every parsed row to initBook once per workbook. handleSheet then uses
 * the import log, keyed by row number, to write the result header, error text or success marks.
 * The per-sheet state shared by these methods (hasErrorRow, curErrorLineNum and the error-column
 * flag) is reset on row 0, so rows must arrive in order. endDocument fixes each sheet's dimension,
 * and after the last sheet it writes both books, uploads them and caches the two URLs.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileNameUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.opmc.epa.business.domain.indicator.imp.constant.ImportCacheKeyType;
import kd.opmc.epa.business.domain.indicator.imp.constant.IndConstant;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportRowErrorLog;
import kd.opmc.epa.business.domain.indicator.imp.util.CommonUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportFileUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndReporter;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;
import org.xml.sax.SAXException;

/**
 * Excel导入出错sheet处理器
 */
public class ExcelImportFailedSheetHandler extends AbstractSheetHandler {
    /**
     * 日志
     */
    private static final Log LOGGER = LogFactory.getLog(ExcelImportFailedSheetHandler.class);
    /**
     * SXSSF Workbook
     */
    private final SXSSFWorkbook sxssfWorkbook;

    /**
     * Workbook that receives only errored rows; unlike sxssfWorkbook it is fed and uploaded
     * regardless of onlyErrorReportFlag.
     */
    private final SXSSFWorkbook sxssfWorkbookOfErr;
    /**
     * sheet map
     */
    private final Map<String, SXSSFSheet> sheetsMap = new ConcurrentHashMap<>(16);

    /**
     * Sheets of the error workbook, keyed by sheet name, kept apart from sheetsMap because each
     * workbook owns its own sheets.
     */
    private final Map<String, SXSSFSheet> sheetsOfErrMap = new ConcurrentHashMap<>(16);
    /**
     * RowName Map
     */
    private final Map<String, SXSSFRow> nameRowsMap = new ConcurrentHashMap<>(16);

    /**
     * Field-name rows of the error workbook, keyed by sheet name.
     */
    private final Map<String, SXSSFRow> nameRowsOfErrMap = new ConcurrentHashMap<>(16);
    /**
     * 样式 Map
     */
    private final Map<Integer, CellStyle> stylesMap = new ConcurrentHashMap<>(16);

    /**
     * Styles of the error workbook; writeErrCell reads key -1 for error text and key -2 for
     * success text.
     */
    private final Map<Integer,CellStyle> stylesOfErrMap = new ConcurrentHashMap<>(16);

    /**
     * 导入工作类
     */
    private final IndReporter importWorker;
    /**
     * 是否只生成错误日志
     */
    private final boolean onlyErrorReportFlag;
    /**
     * 当前需要记录错误信息的行数
     */
    private int curErrorLineNum = 0;
    /**
     * 当前sheet是否为第一个sheet
     */
    private boolean firstSheetFlag = true;

    /**
     * 请注意，{@code currentSheetNeedErrorColum}这个数据可能不准，不能用它判断实际数据中是否有错误，判断请使用{@code hasErrorRow}
     */
    private boolean currentSheetNeedErrorColum = true;


    public ExcelImportFailedSheetHandler(IndReporter reporter) {
        importWorker = reporter;
        ImportContext importContext = importWorker.getImportStart().getImportContext();
        // An SXSSF window of 5000 keeps that many rows in memory and flushes older rows to
        // temporary disk storage, so large files stream through.
        sxssfWorkbook = new SXSSFWorkbook(5000);
        sxssfWorkbookOfErr = new SXSSFWorkbook(5000);
        int successedBillCount = importContext.getSuccessedBillCount().get();
        // In serial mode a partial validation pass, for example 3 of 10 bills validated, always
        // yields both files. Otherwise the flag is true unless all bills validated and at least
        // one was saved: 10 of 10 validated with 4 saved gives false, while 0 of 10 validated
        // gives true.
        if (importContext.isSerialModel()) {
            // 是否连续
            int successedValidateBillCount = importContext.getSuccessedValidateBillCount().get();
            int totalBillCount = importContext.getTotalBillCount();
            if (0 < successedValidateBillCount && successedValidateBillCount < totalBillCount) {
                // 校验部分成功
                onlyErrorReportFlag = false;
            } else {
                // 全部主体校验成功 || 全部主体校验失败
                onlyErrorReportFlag = successedValidateBillCount != totalBillCount || successedBillCount == 0;
            }
        } else {
            // Outside serial mode only the error file is built when no bill was saved at all.
            onlyErrorReportFlag = successedBillCount == 0;
        }
        // Each workbook gets its own style map, because a POI CellStyle can only be used in the
        // workbook that created it.
        initStylesMap(sxssfWorkbook, stylesMap);
        initStylesMap(sxssfWorkbookOfErr, stylesOfErrMap);
    }

    @Override
    public void handleRow(ParsedRow parsedRow) {
        if (!onlyErrorReportFlag) {
            this.initBook(sxssfWorkbook, sheetsMap, stylesMap, parsedRow, true);
        }
        // The error workbook is always fed; the last argument tells initBook which book the row is
        // meant for.
        this.initBook(sxssfWorkbookOfErr, sheetsOfErrMap, stylesOfErrMap, parsedRow, false);
    }

    @Override
    public void handleSheet(ParsedRow parsedRow, SXSSFWorkbook workbook, SXSSFSheet sxssfSheet,
                            Map<Integer, CellStyle> stylesMap, boolean isAllData) {
        ImportLog importLog = importWorker.getImportStart().getImportContext().getImportLog();
        // Row errors for the current sheet; this is null when the sheet has no errors, and each
        // case below handles that.
        ConcurrentHashMap<Integer, ImportRowErrorLog> errorLog = importLog.getRowErrors().get(getCurrentSheetName());
        if (isAllData) {
            //需要记录所有数据,一定就需要错误信息列
            currentSheetNeedErrorColum = true;
        } else if (errorLog == null || errorLog.size() == 0) {
            currentSheetNeedErrorColum = false;
        } else {
            // 有错误日志，需要错误信息列
            currentSheetNeedErrorColum = true;
        }

        int currRowNum = parsedRow.getRowNum();
        if (currRowNum == 0) {
            // 记录是否有校验错误的行
            hasErrorRow = StringUtils.isEmpty(CommonUtil.getSplitValue(parsedRow.get(0)));
            // The packed error row counter restarts at the field-name row (5 on the first sheet,
            // else 4), so the first errored row is pre-incremented into row 6 or 5, right under
            // the header.
            curErrorLineNum = firstSheetFlag ? 5 : 4;
            handleMergeCells(sxssfSheet,importWorker.getImportStart().getImportContext().getMergeCellList().get(getCurrentSheetName()),hasErrorRow,currentSheetNeedErrorColum);
            // 数据列的样式处理
            handleDataColStyle(workbook, sxssfSheet, stylesMap, hasErrorRow);
        }

        // 设置错误信息列内容
        int fieldNameIndex = firstSheetFlag ? 5 : 4;
        // The field-name row is remembered per sheet and per workbook so that header comments can
        // later be attached to it.
        if (currRowNum == fieldNameIndex) {
            // 如果当前行是字段阈值行，设置A列为错误信息列
            SXSSFRow curRow = getRow(sxssfSheet, currRowNum);
            curRow.setHidden(parsedRow.isHideRow());
            (isAllData ? nameRowsMap : nameRowsOfErrMap).put(this.getCurrentSheetName(), curRow);
            if (currentSheetNeedErrorColum) {
                SXSSFCell cell = curRow.createCell(0);
                // 判断如果是全量模式则列名称大标题，改为 校验结果
                ImportContext importContext = importWorker.getImportStart().getImportContext();
                // The header reads as a validation result while a serial import has not validated
                // every bill, and as an import result otherwise.
                if (importContext.isSerialModel()
                        && importContext.getSuccessedValidateBillCount().get() != importContext.getTotalBillCount()) {
                    // 校验阶段
                    cell.setCellValue(ResManager.loadKDString("校验结果", "ExcelImportFailedSheetHandler_0", "opmc-epa-business"));
                } else {
                    // 导入阶段
                    cell.setCellValue(ResManager.loadKDString("导入结果", "ExcelImportFailedSheetHandler_1", "opmc-epa-business"));
                }
                //错误信息列
                sxssfSheet.setColumnWidth(0, 100 * 128);
            }
        } else if (currRowNum > fieldNameIndex) {
            // 如果纯错误行存在错误日志，创建对应错误行信息列cell，设置错误文字内容与样式
            int curLine = this.writeErrCell(sxssfSheet, stylesMap, isAllData, currRowNum, errorLog , parsedRow);
            // A negative target means the row is left out of this workbook, as happens for
            // error-free rows in the error file.
            if(curLine < 0){
                return;
            }
            // Data is copied to the row writeErrCell chose, which in the error file is the packed
            // position rather than the source position.
            currRowNum = curLine;
        }
        handleCorrectRow(parsedRow, workbook, sxssfSheet, stylesMap, currRowNum);
    }

    /**
     * Returns the target row index, or -1 to skip the row. The log is looked up with currRowNum +
     * 1, so its keys run one higher than POI row indexes. For example, in the error file with
     * curErrorLineNum at 5, an error on source row 8 is written to row 6 and 6 is returned.
     */
    private int writeErrCell(SXSSFSheet sheet, Map<Integer, CellStyle> stylesMap, boolean isAllData, int currRowNum,
            ConcurrentHashMap<Integer, ImportRowErrorLog> errorLog, ParsedRow parsedRow) {

        ImportRowErrorLog rowErrLog;
        rowErrLog = errorLog == null ? null : errorLog.get(currRowNum + 1);

        if (rowErrLog != null) { // 存在错误日志
            String mergeLogStr;
            // 如果错误信息超过4000字，说明错误信息本身就是无法查看的，可以直接做缩略处理
            if (rowErrLog.getMsg().length() > 4000) {
                // Text over 4000 characters is cut to 3996 plus "...", giving 3999 characters.
                mergeLogStr = rowErrLog.getMsg().substring(0, 3996);
                mergeLogStr = mergeLogStr.concat("...");
            } else {
                mergeLogStr = rowErrLog.getMsg();
            }
            // 设置单元格值和样式
            SXSSFRow curRow = null;
            SXSSFCell cell;
            if (isAllData) {
                curRow = getRow(sheet, currRowNum);
                cell = getCell(curRow);
            } else {
                curRow = getRow(sheet, ++curErrorLineNum);
                cell = getCell(curRow);
                currRowNum = curErrorLineNum;
            }
            curRow.setHidden(parsedRow.isHideRow());
            cell.setCellValue(mergeLogStr);
            cell.setCellStyle(stylesMap.get(-1));
            return currRowNum;
        }
        // In the full file, a row inside some error's start/end range but without its own entry is
        // returned unchanged with no result text; every other row gets the success mark.
        if (isAllData) {
            // 无错误日志，该行视为导入成功，写入成功标记
            if (errorLog != null) {
                AtomicBoolean flag = hasEntry(currRowNum, errorLog);
                if (flag.get()) {
                    return currRowNum;
                }
            }
            SXSSFRow row = getRow(sheet, currRowNum);
            SXSSFCell cell = getCell(row);
            cell.setCellValue(ResManager.loadKDString("成功", "ExcelImportFailedSheetHandler_2", "opmc-epa-business"));
            // 设置样式
            cell.setCellStyle(stylesMap.get(-2));
            return currRowNum;
        }
        // In the error file, a row covered by an error range but without its own message is still
        // copied to the next packed row, with an empty result cell.
        if (errorLog != null) {
            AtomicBoolean flag = hasEntry(currRowNum, errorLog);
            if (flag.get()) {
                return ++curErrorLineNum;
            }
        }
        return -1;
    }

    /**
     * Scans every log entry for each call and is true when the one-based row lies within an
     * entry's inclusive start and end. For example, an entry spanning 10 to 12 matches currRowNum
     * 10 because 10 + 1 = 11. The AtomicBoolean is used because the lambda cannot assign a local
     * variable.
     */
    private AtomicBoolean hasEntry(int currRowNum, ConcurrentHashMap<Integer, ImportRowErrorLog> errorLog) {
        AtomicBoolean flag = new AtomicBoolean(false);
        int finalCurrRowNum = currRowNum + 1;
        errorLog.values().forEach(log -> {
            if (log.getStartIndex() <= finalCurrRowNum && log.getEndIndex() >= finalCurrRowNum) {
                flag.set(true);
            }
        });
        return flag;
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        XSSFSheet sheet = sxssfWorkbookOfErr.getXSSFWorkbook().getSheet(getCurrentSheetName());
        // The dimension is rewritten only when the error workbook has a sheet of this name.
        if (sheet != null) {
            // 更新行数和列数:此处未多设置一列是因为源文件数据开始于第二列,因此总共数据多出来一列
            String ref = CommonUtil.tranDecimalToBase26(hasErrorRow ? getColCount() : getColCount() + 1);
            if (!onlyErrorReportFlag) {
                CTWorksheet ctSheet = sxssfWorkbook.getXSSFWorkbook().getSheet(getCurrentSheetName()).getCTWorksheet();
                ctSheet.getDimension().setRef("A1:" + ref + getRowCount());
            }

            CTWorksheet ctSheet2 = sxssfWorkbookOfErr.getXSSFWorkbook().getSheet(getCurrentSheetName()).getCTWorksheet();
            ctSheet2.getDimension().setRef("A1:" + ref + getRowCount());

        }

        //最后一个sheet解析结束之后生成错误文件对应的下载链接
        String lastsheet = getAllSheetNames().get(getAllSheetNames().size() - 1);
        // Files are produced once, when the sheet just finished is the last one in the source.
        if (getCurrentSheetName().equals(lastsheet)) {
            // 全部数据
            if (!onlyErrorReportFlag) {
                this.ignoreSheet(sxssfWorkbook);
            }
            // 错误数据
            this.ignoreSheet(sxssfWorkbookOfErr);
            try {
                // Both uploads store their URLs in the import context before writeUrlCache reads
                // them, so this order is required.
                if (!onlyErrorReportFlag) {
                    this.generateFileUrl(sxssfWorkbook, true);
                } else {
                    sxssfWorkbook.dispose();
                    sxssfWorkbook.close();
                }
                this.generateFileUrl(sxssfWorkbookOfErr, false);
                this.writeUrlCache();
            } catch (IOException e) {
                // An I/O failure while writing or uploading is rethrown as an unchecked
                // KDException.
                throw new KDException(e, BosErrorCode.systemError);
            }

        }
    }

    /**
     *
     * 生成错误日志文件并上传，将文件地址记录日志中
     */
    private void generateFileUrl(SXSSFWorkbook workbook, boolean isAllData) throws IOException {
        IndImportStart importStart = importWorker.getImportStart();
        ImportContext importContext = importStart.getImportContext();
        // The temporary file is created under a random UUID name, so concurrent imports do not
        // collide.
        File temp = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
        try (OutputStream fos = new FileOutputStream(temp);
             FileInputStream fis = new FileInputStream(temp); // 读取文件流
        ) {
            workbook.write(fos);
            String firstFileName = ResManager.loadKDString("导入失败_", "ExcelImportFailedSheetHandler_3", "opmc-epa-business");
            // The success prefix is used only when the saved count equals the total bill count;
            // any shortfall keeps the failure prefix.
            if (importStart.getImportContext().getSuccessedBillCount().intValue() == importStart.getImportContext().getTotalBillCount()) {
                // 全部导入成功生成的文件
                firstFileName = ResManager.loadKDString("导入成功_", "ExcelImportFailedSheetHandler_4", "opmc-epa-business");
            }
            LocalDate now = LocalDate.now();
            // The name is the prefix, the source name up to its first dot, an underscore, the
            // month and day as MMDD, then .xlsx. For example, "plan.v2.xlsx" imported on March 5
            // gives the prefix plus "plan_0305.xlsx", and characters matched by SpecCharPattern
            // are then removed.
            String fileName = firstFileName.concat(importContext.getFileName().split("\\.")[0]).concat("_")
                    .concat(String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth())).concat(".xlsx");
            fileName = IndConstant.SpecCharPattern.matcher(fileName).replaceAll("");
            // 上传文件获取路径
            RequestContext rc = RequestContext.getOrCreate();
            // Appending a random UUID to the main form id keeps the storage path unique even when
            // two file names match.
            String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(), importContext.getAppId(),
                    importContext.getMainFormId() + UUID.randomUUID().toString(), fileName);
            String uploadUrl = FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, fis));

            if (isAllData) {
                importContext.setErrorFileForAllData(uploadUrl);
            } else {
                importContext.setErrorFileForErrorData(uploadUrl);
            }
        } finally {
            // Runs even on failure: dispose removes SXSSF's own temporary files, and a failure to
            // delete the local copy is only logged so it cannot hide the original error.
            workbook.dispose();
            workbook.close();
            // 清楚本地临时文件
            try {
                ImportFileUtil.deleteLocalTempFile(temp.getPath());
            } catch (Throwable e) {
                LOGGER.error(e);
            }
        }
    }


    /**
     * 将错误链接下载地址更新到日志中
     */
    private void writeUrlCache() {
        // 缓存中取出
        IndImportStart importStart = importWorker.getImportStart();
        // 开缓存更新
        IHRAppCache cache = HRAppCache.get("epa");
        Map<String, String> customData = Maps.newHashMapWithExpectedSize(2);
        customData.put("errorFileForAllData", importStart.getImportContext().getErrorFileForAllData());
        customData.put("errorFileForErrorData", importStart.getImportContext().getErrorFileForErrorData());
        // Both URLs are cached under the task's import path with key urls; either value can be
        // null if its file was not produced.
        cache.put(MethodUtil.getTaskCachePath(String.valueOf(importStart.getImportContext().getTaskPkId()), ImportCacheKeyType.IMPORT, "urls"), customData);
    }

    @Override
    public void handleDataValidation(Set<CellValidation> cellValidations) {
        // The same validations are applied to each built workbook, skipping the full one when it
        // is not produced.
        if (!onlyErrorReportFlag) {
            this.handleValidations(cellValidations, sheetsMap);
        }
        this.handleValidations(cellValidations, sheetsOfErrMap);
    }

    @Override
    public void handleSheetComments(Map<String, CommentsTable> comments) {
        if (!onlyErrorReportFlag) {
            // 全部数据文件
            this.handleSheetComments(sxssfWorkbook, nameRowsMap, firstSheetFlag ? 5 : 4);
        }
        // 错误数据文件
        this.handleSheetComments(sxssfWorkbookOfErr, nameRowsOfErrMap, firstSheetFlag ? 5 : 4);

        if (comments != null) {
            // The source comments are cleared once they have been copied.
            comments.clear();
        }
    }

    @Override
    protected int countIndex(int index) {
        // Source columns shift right by one to leave column A free for the result column, but only
        // when the sheet has no existing error column yet needs one; for example, index 2 becomes
        // 3.
        if (!hasErrorRow && currentSheetNeedErrorColum) {
            index++;
            return index;
        }
        return index;
    }
}
