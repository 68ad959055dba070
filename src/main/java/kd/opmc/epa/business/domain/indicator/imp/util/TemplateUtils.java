/*
 * Reads only the first rows of an uploaded Excel import template with a streaming SAX sheet
 * handler. While parsing, it collects per-sheet row counts, entity names and the raw header rows.
 * It then passes those rows to a pluggable template validator and packs the validator's message
 * and the JSON-serialized statistics into a result map. The anonymous handler writes into
 * single-element arrays and collections declared in checkTemplate, because its code can only reach
 * effectively final locals; these are read only after ExcelReader.read returns. The local file is
 * deleted whether parsing succeeds or fails.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.opmc.epa.business.domain.indicator.imp.ExcelReader;
import kd.opmc.epa.business.domain.indicator.imp.SheetHandler;
import kd.opmc.epa.business.domain.indicator.imp.util.extpoint.ITemplateValidatorService;
import kd.opmc.epa.business.domain.indicator.imp.util.extpoint.impl.TemplateValidatorServiceImpl;

import org.apache.poi.openxml4j.exceptions.OLE2NotOfficeXmlFileException;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TemplateUtils {

	private static final Log LOGGER = LogFactory.getLog(TemplateUtils.class);

	/**
	 * 读取导入模板前几行并校验模板，返回校验结果及各区域的实体、行数统计信息
	 * 
	 * @param localPath 本地模板文件路径
	 * @param param 模板校验参数
	 * @return 模板验证结果消息对象
	 */
	@SuppressWarnings("restriction")
	public static Map<String, Object> checkTemplate(String localPath, List<Map<String, Object>> param) throws Exception {

		File file = new File(localPath);

		// Single-element array so the handler can add to it; it sums the dimension row count of
		// every sheet.
		int[] totalRow = new int[] { 0 };

		// 模板合法性验证前，需要读取的行数，0~onlyParserCount行
		int onlyParserCount = 16;

		// 保存每个区域数据行数，排除前5行标题
		Map<String, Integer> sheetRowCountMap = Maps.newHashMapWithExpectedSize(3);

		// 保存每个区域对应实体的名称
		Map<String, String> sheetEntityMap = Maps.newHashMapWithExpectedSize(3);

		// 保存每个区域导入后的数据，供模板验证使用
		MultiValueMap<String, Map<Integer, String>> templateValidater = new LinkedMultiValueMap<>();

		// 保存有效区域sheet名称，有效指的是系统中有对应的实体或单据
		List<String> effectSheetNamesSetTemp = new ArrayList<>(6);

		// 模板编码
		String[] templateNumber = new String[] { "" };

		// 第一个区域sheet名称
		String[] firstSheetName = new String[] { "" };

		List<DynamicObject>[] tplDys = new List[] { null };

		SheetHandler sheetHandler = null;
		try {
			sheetHandler = new SheetHandler() {
			
				private Pattern UpperCacePattern = Pattern.compile("[A-Z]");
				private Pattern IntPattern = Pattern.compile("[0-9]");

				private int colCount = 0;

				/**
				 * 此处避免一次性申请过大内存，导致内存溢出，仅仅读取前onlyParserCount行，超出后抛异常终止解析
				 */
				@Override
				@SuppressWarnings("restriction")
				public void startElement(String uri, String localName, String name, Attributes attributes)
						throws SAXException {
					int curRowNum = getRowHolder().getRowNum();
					// Parsing is cut off by throwing from this SAX callback once the current row
					// reaches onlyParserCount, so later rows are never built.
					if (curRowNum < onlyParserCount) {
						super.startElement(uri, localName, name, attributes);
						// 读取 dimension 取得行总数，根据模版排除5行标题数
						if ("dimension".equals(name)) {
							// 解析 dimension
							String refdata = attributes.getValue("ref");
							// Worked example: ref "A1:F120" gives "F120"; stripping capitals gives
							// 120, so this sheet's count is 115 and 120 is added to the total.
							// Stripping digits leaves "F" for colCount. A ref without ":" (for
							// example "A1") makes indexOf return -1, so the whole ref is used.
							String rowCountStr = refdata.substring(refdata.indexOf(":") + 1).toUpperCase();
							int sheetCountRow = Integer.parseInt(UpperCacePattern.matcher(rowCountStr).replaceAll(""));
							sheetRowCountMap.put(getCurrentSheetName(), sheetCountRow - 5);
							totalRow[0] += sheetCountRow;

							colCount = CommonUtil.excelNum2Digit(IntPattern.matcher(rowCountStr).replaceAll(""));

						}
					} else {
						throw new KDBizException(new ErrorCode("908", "sheet_parse_terminal."), new Object[0]);
					}
				}

				@Override
				public void handleRow(ParsedRow row) {
	
					// sheet名称
					String currentSheetName = getCurrentSheetName();

					if (StringUtils.isEmpty(firstSheetName[0])) {
						firstSheetName[0] = currentSheetName;
					}

					// 行索引，从0开始
					int currRowNum = row.getRowNum();
					// Row 0 is kept only for the template number and is not added to
					// templateValidater.
					if (currRowNum == 0) {
						// 取批量导入编码
						templateNumber[0] = CommonUtil.getSplitValue(row.getData());
					} else if (currRowNum < onlyParserCount && currRowNum > 0) {
						if (currRowNum == 1) {
							// The entity name is normally in column 0; when that cell splits to
							// empty, column 1 is used instead.
							boolean emptyColum = StringUtils.isEmpty(CommonUtil.getSplitValue(row.get(0)));
							String numberRow = emptyColum ? row.get(1) : row.get(0);
							// 实体名称
							String entityName = CommonUtil.getSplitValue(numberRow);
							try {
								// 判断实体是否存在
								MetadataServiceHelper.getDataEntityType(entityName);
								effectSheetNamesSetTemp.add(currentSheetName);
							} catch (Throwable e) {
								LOGGER.warn(e.getMessage());
							}

							// If row 1 is handled again for the same sheet, the new name is
							// appended after a comma instead of replacing the old one.
							String entityNames = sheetEntityMap.get(currentSheetName);
							// 把实体名称放入 sheetEntityMap
							if (StringUtils.isBlank(entityNames)) {
								sheetEntityMap.put(currentSheetName, entityName);
							} else {
								sheetEntityMap.put(currentSheetName, entityNames + ',' + entityName);
							}
						}

						// Rows 1 to 15 are appended per sheet in arrival order. After row 5, a map
						// {0: colCount} is inserted, so with rows 1 to 5 present the column count
						// sits at list index 5 and row 6 at index 6.
						templateValidater.add(currentSheetName, row.getData());
						if (currRowNum == 5) {
							Map<Integer, String> map = new HashMap<Integer, String>();
							map.put(0, String.valueOf(colCount));
							templateValidater.add(currentSheetName, map);
						}
					}
				}

				// Empty body: nothing runs at the end of each sheet document.
				@Override
				public void endDocument() throws SAXException {

				}
				
				@Override
				public void endElement(String uri, String localName, String name) throws SAXException {
					// Mirrors startElement, so element ends past the row limit are not forwarded
					// either.
					int curRowNum = getRowHolder().getRowNum();
					if (curRowNum < onlyParserCount) {
						super.endElement(uri, localName, name);
					}
				}

				@Override
				protected boolean isSkipEmptyRow() {
					// Returning false keeps empty rows in the stream, so a blank header row still
					// takes its position in templateValidater.
					return false;
				}

			};
			// 开始读取上传的模版文件
			new ExcelReader(null).read(file, sheetHandler, false);
		} catch (Throwable e) {
			LOGGER.error("TemplateUtils_checkTemplate", e);
			// Encrypted uploads surface as this POI exception and are turned into a localized
			// business error; every other throwable is rethrown unchanged.
			if(e instanceof OLE2NotOfficeXmlFileException){
				throw new KDBizException(new ErrorCode("909", ResManager.loadKDString("无法上传可能被加密的文件，请检查。", "TemplateUtils_0", "opmc-epa-business", new Object[0])));
			}
			throw e;
		} finally {
			// 删除本地临时文件
			try {
				// Its own failure is logged and swallowed so that it cannot replace the parse
				// outcome.
				ImportFileUtil.deleteLocalTempFile(localPath);
			} catch (Throwable e) {
				LOGGER.error(e);
			}
		}

		Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
		List<String> realSheetNames = new ArrayList<String>(10);
		if (null != sheetHandler) {
			// Sheets whose names end in "DDM" are not passed to the validator.
			realSheetNames = sheetHandler.getAllSheetNames().stream().filter(sheetName -> !sheetName.endsWith("DDM"))
					.collect(Collectors.toList());
		}
		ITemplateValidatorService service = new TemplateValidatorServiceImpl();
		HRPluginProxy<ITemplateValidatorService> validateServiceHRPluginProxy = HRPlugInProxyFactory.create(service, ITemplateValidatorService.class, "kd.opmc.epa.business.domain.indicator.imp.util.extpoint.ITemplateValidatorService#validate",null);
		// Effectively final copy, needed because realSheetNames is reassigned and the lambda below
		// cannot capture it.
		List<String> finalRealSheetNames = realSheetNames;
		// The proxy runs the default validator unless another implementation is registered for
		// this key; only the first message of the returned list is used.
		List<String> results = validateServiceHRPluginProxy.callReplaceIfPresent(it->it.validate(param, templateValidater, finalRealSheetNames));
		String msg = results.get(0);
		map.put("msg", msg);
		map.put("optypeText", ResManager.loadKDString("新增", "TemplateUtils_1", "opmc-epa-business", new Object[0]));
		map.put("optype", "new");
		map.put("sheetEntityMap", JSONObject.toJSONString(sheetEntityMap));
		map.put("sheetRowCountMap", JSONObject.toJSONString(sheetRowCountMap));
		map.put("effectSheetNames", JSONObject.toJSONString(effectSheetNamesSetTemp));
		
		// 总行数排除5行标题
		map.put("totalrow", totalRow[0] - 5);

		return map;
	}

}
