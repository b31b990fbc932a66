/*
 * Constants shared by the indicator import: the line separator that joins error messages, the
 * pattern of characters removed from download file names, and the layout of the import template.
 * The template has six header rows: row 0 (hidden) holds "<area name>#<entity number>" in its
 * first cell, row 1 the area title, row 2 a must-fill note per column, row 3 (hidden) the field
 * key of each column, row 4 the captions of fields split over several columns, and row 5 the
 * column captions; data starts at row 6. The row numbers are zero-based POI indexes.
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

import java.util.regex.Pattern;

public interface IndConstant {

    /**
     * 换行符，拼接多条错误信息
     */
    String LINE_SEPARATOR = "\n";

    /**
     * Same character set as the private pattern in ExcelTemplateGenerate: newlines, spaces, and
     * ASCII and full-width punctuation are stripped from generated file names.
     */
    Pattern SpecCharPattern = Pattern.compile("[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。， 、？]");

    /**
     * 实体标识分隔符：区域名称#实体编码
     */
    String ENTITY_SPLIT = "#";

    /**
     * 实体标识行（隐藏）
     */
    int ENTITY_ROW_INDEX = 0;

    /**
     * 区域标题行
     */
    int TITLE_ROW_INDEX = 1;

    /**
     * 字段填写说明行
     */
    int FIELD_DESC_ROW_INDEX = 2;

    /**
     * 字段标识行（隐藏）
     */
    int FIELD_KEY_ROW_INDEX = 3;

    /**
     * 拆分字段的分组标题行
     */
    int GROUP_NAME_ROW_INDEX = 4;

    /**
     * 字段名称行
     */
    int FIELD_NAME_ROW_INDEX = 5;

    /**
     * 数据开始行
     */
    int DATA_START_ROW_INDEX = 6;
}
