/*
 * Serializable settings-and-counts object for a calibration normal-distribution rule. It holds the
 * score levels, an exception type with its group count, and two range comparison operators. It
 * also holds a normal group count with a per-group performance-level sequence, minimum person
 * counts for the exception and normal cases, the real person count, and a map from level name to
 * actual count. The class only stores values; any check of real counts against the rule's minimums
 * is made by the code that reads it.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class CalibNorDisRuleBO implements Serializable {
	
	private static final long serialVersionUID = 1902425939411648948L;
	/**
	 *等级分值（校准正态分布规则）
	 */
	private String scoreLevels;
	/**
	 * 校准正态分布规则例外情况
	 */
	private String expType;
	/**
	 * 校准正态分布例外情况规则分组数
	 */
	private int numOne;
	/**
	 * 范围比较符1
	 */
	private String opeOne;
	/**
	 * 范围比较符2
	 */
	private String opeTwo;
	/**
	 * 校准正态分布规则分组数
	 */
	private int numTwo;
	/**
	 * 校准正态分布规则分组数每组绩效等级序列
	 */
	private List<Integer> perfLevelSeqList;
	/**
	 * 例外情况规则最小人数
	 */
	private Integer personCountOne;

	/**
	 * 正常情况规则最小人数
	 */
	private Integer personCountTwo;
	/**
	 * 实际人数
	 */
    private Integer realPersonCount;


    /**
     * 绩效等级名称与人数的对应关系
     * key为绩效等级名称
     * value为实际人数
     */
	private Map<String,Integer> levelNameCountMap;

	public String getScoreLevels() {
		return scoreLevels;
	}

	public void setScoreLevels(String scoreLevels) {
		this.scoreLevels = scoreLevels;
	}

	public String getExpType() {
		return expType;
	}

	public void setExpType(String expType) {
		this.expType = expType;
	}

	/**
	 * Returns 0 when never set, because numOne is a primitive int, whereas the Integer person
	 * counts return null when unset.
	 */
	public int getNumOne() {
		return numOne;
	}

	public void setNumOne(int numOne) {
		this.numOne = numOne;
	}

	public String getOpeOne() {
		return opeOne;
	}

	public void setOpeOne(String opeOne) {
		this.opeOne = opeOne;
	}

	public String getOpeTwo() {
		return opeTwo;
	}

	public void setOpeTwo(String opeTwo) {
		this.opeTwo = opeTwo;
	}

	public int getNumTwo() {
		return numTwo;
	}

	public void setNumTwo(int numTwo) {
		this.numTwo = numTwo;
	}

	public List<Integer> getPerfLevelSeqList() {
		return perfLevelSeqList;
	}

	/**
	 * Stores the given list itself rather than a copy, so later edits through either reference
	 * affect both.
	 */
	public void setPerfLevelSeqList(List<Integer> perfLevelSeqList) {
		this.perfLevelSeqList = perfLevelSeqList;
	}

	public Integer getPersonCountOne() {
		return personCountOne;
	}

	public void setPersonCountOne(Integer personCountOne) {
		this.personCountOne = personCountOne;
	}

	public Integer getPersonCountTwo() {
		return personCountTwo;
	}

	public void setPersonCountTwo(Integer personCountTwo) {
		this.personCountTwo = personCountTwo;
	}

	public Integer getRealPersonCount() {
		return realPersonCount;
	}

	public void setRealPersonCount(Integer realPersonCount) {
		this.realPersonCount = realPersonCount;
	}

	public Map<String, Integer> getLevelNameCountMap() {
		return levelNameCountMap;
	}

	public void setLevelNameCountMap(Map<String, Integer> levelNameCountMap) {
		this.levelNameCountMap = levelNameCountMap;
	}
}
