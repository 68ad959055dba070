/*
 * Start of an indicator import from Excel: one instance per import. It takes the same area
 * parameters as the template generation (ExcelTemplateGenerate.genTemplate: one map per area with
 * "arearegid", "confid", "areaInsId", "entityName", "entityConf", "numaccuracy", "scorecalcway" and
 * "pageCustomParams"), where pageCustomParams also carries the import target (see ImportContext):
 * "isgroup", "indicatorgroupid" or "actevalobjid", "taskId", "scoresystemid", "areaperm",
 * "serialmodel".
 *
 * start(workbook) copies the workbook to a local file and
 *  1. checks it against the areas (TemplateUtils.checkTemplate); a template error ends the import
 *     with that message and nothing is saved;
 *  2. reads every area sheet (a sheet is named after its area's custom name): row 4 holds the field
 *     keys and row 5 the captions (0-based), every later row with a value becomes one bill;
 *  3. runs the two stages: IndDataValidateManager validates the bills batch by batch (the indicator
 *     checks of IDataValidateService, then the steps of ValidatorEnum) and passes the bills without
 *     row errors to the save queue, from which IndSaveOpDispatcher saves them with
 *     CallSingleOperationTask into the group's or evaluation object's areas.
 * The result gives the template message, the counts and the row errors by sheet and Excel row.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportQueue;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportRowErrorLog;
import kd.opmc.epa.business.domain.indicator.imp.util.CommonUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportFileUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.ParsedRow;
import kd.opmc.epa.business.domain.indicator.imp.util.TemplateUtils;
import kd.opmc.epa.business.domain.indicator.imp.validators.IndDataValidateManager;
import kd.opmc.epa.business.domain.indicator.imp.validators.IndicatorAdjustTypeValidator;
import kd.opmc.epa.business.domain.indicator.imp.validators.IndicatorIntervalScoreValidator;
import kd.opmc.epa.business.domain.indicator.imp.validators.IndicatorNameValidator;
import kd.opmc.epa.business.domain.indicator.imp.validators.IndicatorScoreValidator;
import kd.opmc.epa.business.domain.indicator.imp.validators.IndicatorTypeValidator;
import kd.opmc.epa.business.domain.indicator.imp.validators.InnerValidateHandler;
import kd.opmc.epa.business.domain.indicator.imp.validators.RepeatDataValidator;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndImportWorker;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndSaveOpDispatcher;

import org.apache.poi.ss.util.CellReference;

/**
 * 指标导入启动器
 */
public class IndImportStart {

    private static final Log LOGGER = LogFactory.getLog(IndImportStart.class);

    /**
     * Template type of the import template; sheet names are made legal the same way as when the
     * template was written.
     */
    private static final String TEMPLATE_TYPE = "IMPT";

    /**
     * 0-based rows of the template header: field keys, captions; data rows follow the captions.
     */
    private static final int KEY_ROW = 4;
    private static final int CAPTION_ROW = 5;
    private static final int FIRST_DATA_ROW = 6;

    /**
     * Validation tasks that may run at once (one in serial mode).
     */
    private static final int VALIDATE_THREADS = 2;

    /**
     * Bills handed to the validation stage at a time while the workbook is read.
     */
    private static final int QUEUE_CHUNK = 1000;

    private final List<Map<String, Object>> param;

    private final ImportContext importContext;

    private final ImportMonitor monitor = new ImportMonitor();

    /**
     * Bills read from the workbook, waiting to be validated.
     */
    private final ImportQueue<ImportBillData> paserQueue = new ImportQueue<>();

    /**
     * Validated bills waiting to be saved.
     */
    private final ImportQueue<ImportBillData> saveQueue = new ImportQueue<>();

    /**
     * The stages by their simple class name.
     */
    private final Map<String, IndImportWorker> workers = new ConcurrentHashMap<>(4);

    private final List<String> errors = new CopyOnWriteArrayList<>();

    private volatile boolean stoped;

    private volatile Thread mainThread;

    private volatile List<InnerValidateHandler> indicatorValidators;

    private int totalBillCount;

    /**
     * @param param 区域参数（与模板生成的参数相同）
     */
    public IndImportStart(List<Map<String, Object>> param) {
        this.param = param;
        Map<String, Map<String, Object>> areaConfigMap = new LinkedHashMap<>(param.size() * 2);
        for (Map<String, Object> area : param) {
            String confEntity = (String) area.get("entityConf");
            Long confId = (Long) area.get("confid");
            DynamicObject conf = new HRBaseServiceHelper(confEntity).queryOne(confId);
            String sheetName = CommonUtil.getLegalSheetName(conf.getString("areacustname"), TEMPLATE_TYPE);
            Map<String, Object> areaMap = new HashMap<>(8);
            areaMap.put("entityName", area.get("entityName"));
            areaMap.put("confEntity", confEntity);
            areaMap.put("confid", confId);
            areaMap.put("areaRegId", area.get("arearegid"));
            areaMap.put("areainstance", area.get("areaInsId"));
            areaConfigMap.put(sheetName, areaMap);
        }
        Map<String, Object> first = param.isEmpty() ? new HashMap<>(1) : param.get(0);
        Map<String, Object> importParams = new HashMap<>(16);
        Object pageCustomParams = first.get("pageCustomParams");
        if (pageCustomParams instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) pageCustomParams).entrySet()) {
                importParams.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        Object numAccuracy = first.get("numaccuracy");
        Object scoreSystemId = importParams.get("scoresystemid");
        BigDecimal maxScore = null;
        BigDecimal minScore = null;
        if (scoreSystemId != null) {
            DynamicObject scoreSystem = new HRBaseServiceHelper("hbss_scoresystem").queryOne(Long.valueOf(scoreSystemId.toString()));
            if (scoreSystem != null) {
                maxScore = scoreSystem.getBigDecimal("maxscore");
                minScore = scoreSystem.getBigDecimal("minscore");
            }
        }
        this.importContext = new ImportContext(importParams, numAccuracy == null ? null : numAccuracy.toString(),
                (String) first.get("scorecalcway"), areaConfigMap, maxScore, minScore);
    }

    /**
     * 导入
     *
     * @param workbook xlsx文件内容
     * @return msg（模板校验信息，为空表示模板正确）、total、success、failed、validated、rowErrors（sheet -> Excel行号 -> 错误信息）、errors、stoped
     */
    public Map<String, Object> start(InputStream workbook) throws Exception {
        mainThread = Thread.currentThread();
        long begin = System.currentTimeMillis();
        Path local = Files.createTempFile("indimport", ".xlsx");
        Path checkCopy = Files.createTempFile("indimport-check", ".xlsx");
        String msg;
        try {
            Files.copy(workbook, local, StandardCopyOption.REPLACE_EXISTING);
            Files.copy(local, checkCopy, StandardCopyOption.REPLACE_EXISTING);
            // The template check deletes the file it reads, so it gets its own copy.
            Map<String, Object> template = TemplateUtils.checkTemplate(checkCopy.toString(), param);
            msg = (String) template.get("msg");
            if (msg == null || msg.isEmpty()) {
                readBills(local.toFile());
                runStages();
            }
        } finally {
            ImportFileUtil.deleteLocalTempFile(local.toString());
            ImportFileUtil.deleteLocalTempFile(checkCopy.toString());
            mainThread = null;
            // A stage may have interrupted this thread after it stopped waiting; the flag belongs
            // to this import and is not handed back to the caller.
            Thread.interrupted();
        }
        monitor.addExpenseStatistics(IndImportStart.class.getSimpleName(), System.currentTimeMillis() - begin, true);
        LOGGER.info("IndImportStart_end: {}", monitor);
        return result(msg);
    }

    /**
     * Reads every area sheet into bills (one per data row) and hands them to the validation stage.
     */
    private void readBills(File file) throws Exception {
        Map<String, Map<String, Object>> areaConfigMap = importContext.getAreaConfigMap();
        Map<String, Map<Integer, String>> keysBySheet = new HashMap<>(8);
        List<ImportBillData> bills = new ArrayList<>(QUEUE_CHUNK);
        SheetHandler handler = new SheetHandler() {
            @Override
            public void handleRow(ParsedRow row) {
                String sheetName = getCurrentSheetName();
                Map<String, Object> area = areaConfigMap.get(sheetName);
                if (area == null) {
                    return;
                }
                String entityName = (String) area.get("entityName");
                if (row.getRowNum() == KEY_ROW) {
                    keysBySheet.put(sheetName, new HashMap<>(row.getData()));
                    registerCells(importContext.getCellIndexOfEntities(), sheetName, entityName, row, true);
                } else if (row.getRowNum() == CAPTION_ROW) {
                    registerCells(importContext.getCellNameIndexOfEntities(), sheetName, entityName, row, false);
                } else if (row.getRowNum() >= FIRST_DATA_ROW) {
                    ImportBillData billData = toBill(sheetName, entityName, keysBySheet.get(sheetName), row);
                    if (billData != null) {
                        bills.add(billData);
                        totalBillCount++;
                    }
                    if (bills.size() >= QUEUE_CHUNK) {
                        paserQueue.put(new ArrayList<>(bills));
                        bills.clear();
                    }
                }
            }
        };
        try {
            new ExcelReader(this).read(file, handler, false);
            paserQueue.put(bills);
        } finally {
            paserQueue.finish();
        }
    }

    /**
     * Field key to column letter (keys) or column letter to caption (captions, without the
     * required-field asterisk), under the sheet name and, unless taken, the entity number.
     */
    private static void registerCells(Map<String, Map<String, String>> target, String sheetName, String entityName, ParsedRow row,
                                      boolean keys) {
        Map<String, String> cells = new HashMap<>(row.getData().size() * 2);
        row.getData().forEach((column, text) -> {
            String letter = CellReference.convertNumToColString(column);
            if (keys) {
                cells.put(text, letter);
            } else {
                cells.put(letter, text.startsWith("*") ? text.substring(1) : text);
            }
        });
        target.put(sheetName, cells);
        target.putIfAbsent(entityName, cells);
    }

    /**
     * One data row as a bill: the texts under their field keys (a dotted key such as
     * "indctrtype.number" as "number" of the object "indctrtype") and the Excel row number under
     * "$excelIndex". A row with no text under a field key gives no bill. The bill keeps the row's id
     * when it is a stored record's number, otherwise it gets a new one.
     */
    private static ImportBillData toBill(String sheetName, String entityName, Map<Integer, String> keys, ParsedRow row) {
        if (keys == null) {
            return null;
        }
        JSONObject json = new JSONObject(true);
        int excelRow = row.getRowNum() + 1;
        boolean hasValue = false;
        for (Map.Entry<Integer, String> cell : row.getData().entrySet()) {
            String key = keys.get(cell.getKey());
            if (key == null || key.trim().isEmpty()) {
                continue;
            }
            putPath(json, key.trim(), cell.getValue());
            hasValue = true;
        }
        if (!hasValue) {
            return null;
        }
        json.put("$excelIndex", excelRow);
        Object pkId = ID.genLongId();
        String id = json.getString("id");
        if (id != null && id.matches("[1-9]\\d{0,18}")) {
            try {
                pkId = Long.valueOf(id);
            } catch (NumberFormatException e) {
                // beyond the long range: not a stored record's number, the bill keeps the new id
            }
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put(entityName, json);
        return new ImportBillData(sheetName, entityName, pkId, excelRow, excelRow, data);
    }

    private static void putPath(JSONObject json, String key, String value) {
        String[] parts = key.split("\\.");
        JSONObject target = json;
        for (int i = 0; i < parts.length - 1; i++) {
            JSONObject child = target.getJSONObject(parts[i]);
            if (child == null) {
                child = new JSONObject(true);
                target.put(parts[i], child);
            }
            target = child;
        }
        target.put(parts[parts.length - 1], value);
    }

    /**
     * Runs the validation and the save stage and waits until both have ended. An interrupt (a stage
     * failed badly) stops the import; the stages then end their running tasks.
     */
    private void runStages() {
        int validateThreads = importContext.isSerialModel() ? 1 : VALIDATE_THREADS;
        IndSaveOpDispatcher dispatcher = new IndSaveOpDispatcher(this, saveQueue);
        workers.put(IndSaveOpDispatcher.class.getSimpleName(), dispatcher);
        IndDataValidateManager manager = new IndDataValidateManager(this, saveQueue, validateThreads);
        workers.put(IndDataValidateManager.class.getSimpleName(), manager);
        ExecutorService stages = Executors.newFixedThreadPool(2, runnable -> {
            Thread thread = new Thread(runnable, "IndImportStage");
            thread.setDaemon(true);
            return thread;
        });
        try {
            Future<Object> validating = stages.submit(manager);
            Future<Object> saving = stages.submit(dispatcher);
            await(validating);
            await(saving);
        } finally {
            stages.shutdown();
        }
    }

    private void await(Future<Object> stage) {
        while (true) {
            try {
                stage.get();
                return;
            } catch (InterruptedException e) {
                LOGGER.warn("IndImportStart: interrupted by a failing stage, the import stops");
                stoped = true;
            } catch (ExecutionException e) {
                writeErrorLog(e.getCause());
                stoped = true;
                return;
            }
        }
    }

    private Map<String, Object> result(String msg) {
        Map<String, Map<Integer, List<String>>> rowErrors = new TreeMap<>();
        importContext.getImportLog().getRowErrors().forEach((sheetName, rows) -> {
            Map<Integer, List<String>> sheetErrors = new TreeMap<>();
            for (Map.Entry<Integer, ImportRowErrorLog> row : rows.entrySet()) {
                sheetErrors.put(row.getKey(), row.getValue().getMessages());
            }
            rowErrors.put(sheetName, sheetErrors);
        });
        Map<String, Object> result = new HashMap<>(16);
        result.put("msg", msg == null ? "" : msg);
        result.put("total", totalBillCount);
        result.put("success", importContext.getSuccessedBillCount());
        result.put("failed", totalBillCount - importContext.getSuccessedBillCount());
        result.put("finished", importContext.getFinishedBillCount());
        result.put("validated", importContext.getFinishedValidateBillCount());
        result.put("validatesuccess", importContext.getSuccessedValidateBillCount());
        result.put("rowErrors", rowErrors);
        result.put("errors", new ArrayList<>(errors));
        result.put("stoped", stoped);
        return result;
    }

    public ImportContext getImportContext() {
        return importContext;
    }

    public ImportMonitor getMonitor() {
        return monitor;
    }

    public ImportQueue<ImportBillData> getPaserQueue() {
        return paserQueue;
    }

    public Map<String, IndImportWorker> getWorkers() {
        return workers;
    }

    public boolean isStoped() {
        return stoped;
    }

    /**
     * Records an error of the import as a whole (not of a row).
     */
    public void writeErrorLog(Throwable e) {
        if (e == null) {
            return;
        }
        LOGGER.error("IndImportStart.writeErrorLog", e);
        errors.add(e.getMessage() == null ? e.getClass().getName() : e.getMessage());
    }

    /**
     * Interrupts the thread waiting in start, which then stops the import.
     */
    public void interruptMainThread() {
        Thread thread = mainThread;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * The indicator validators of this import, created once and used for every batch in turn:
     * repeated rows, indicator types, names and numbers, scores and weights, adjustment bounds and
     * interval schemes.
     */
    public List<InnerValidateHandler> getIndicatorValidators() {
        List<InnerValidateHandler> validators = indicatorValidators;
        if (validators == null) {
            synchronized (this) {
                validators = indicatorValidators;
                if (validators == null) {
                    validators = new ArrayList<>(6);
                    validators.add(new RepeatDataValidator(this));
                    validators.add(new IndicatorTypeValidator(this));
                    validators.add(new IndicatorNameValidator(this));
                    validators.add(new IndicatorScoreValidator(this));
                    validators.add(new IndicatorAdjustTypeValidator(this));
                    validators.add(new IndicatorIntervalScoreValidator(this));
                    indicatorValidators = validators;
                }
            }
        }
        return validators;
    }
}
