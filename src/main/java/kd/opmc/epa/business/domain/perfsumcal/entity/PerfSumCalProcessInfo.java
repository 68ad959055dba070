/*
 * Holds the inputs and intermediate state for one performance sum calculation run: the activity,
 * flags for standalone summing and for the Mp level and Sop exchanges, score system and cap, level
 * ids, and sets of rule, perf file and person ids. The calculation items are kept in a map keyed
 * by item id, so adding an item whose id is already present replaces the earlier one. The
 * collection getters return the live sets and map rather than copies, so callers that add to them
 * change this object's state directly.
 */
package kd.opmc.epa.business.domain.perfsumcal.entity;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;

public class PerfSumCalProcessInfo {

    private boolean isAloneSum;

    public boolean isMpSopExchange() {
        return isMpSopExchange;
    }

    public void setMpSopExchange(boolean mpSopExchange) {
        isMpSopExchange = mpSopExchange;
    }

    private boolean isMpSopExchange;

    public boolean isMpLevelExchange() {
        return isMpLevelExchange;
    }

    public void setMpLevelExchange(boolean mpLevelExchange) {
        isMpLevelExchange = mpLevelExchange;
    }

    private boolean isMpLevelExchange;

    public String getMpLevelSet() {
        return mpLevelSet;
    }

    public void setMpLevelSet(String mpLevelSet) {
        this.mpLevelSet = mpLevelSet;
    }

    /**绩效等级*/
    private String mpLevelSet;
    /**评分制id*/
    private Long scoreSystemId;

    public Long getScoreSystemId() {
        return scoreSystemId;
    }

    public void setScoreSystemId(Long scoreSystemId) {
        this.scoreSystemId = scoreSystemId;
    }

    public BigDecimal getSocreMax() {
        return socreMax;
    }

    public void setSocreMax(BigDecimal socreMax) {
        this.socreMax = socreMax;
    }

    /**绩效总分上限值*/
    private BigDecimal socreMax;

    public Long getSumPerfLevelId() {
        return sumPerfLevelId;
    }

    public void setSumPerfLevelId(Long sumPerfLevelId) {
        this.sumPerfLevelId = sumPerfLevelId;
    }

    public Long getEvalPerfLevelId() {
        return evalPerfLevelId;
    }

    public void setEvalPerfLevelId(Long evalPerfLevelId) {
        this.evalPerfLevelId = evalPerfLevelId;
    }

    private Long sumPerfLevelId;

    private Long evalPerfLevelId;


    public DynamicObject getSumPerfLevelDy() {
        return sumPerfLevelDy;
    }

    public void setSumPerfLevelDy(DynamicObject sumPerfLevelDy) {
        this.sumPerfLevelDy = sumPerfLevelDy;
    }

    private DynamicObject sumPerfLevelDy;


    /**
     * A null or empty list adds nothing. Otherwise every item gets the same isused flag; an item
     * that is empty by HRObjectUtils is skipped by addMpCalcItem.
     */
    public void  addMpCalcItemList(List<DynamicObject> mpCalcItemList, Boolean type) {
        if (CollectionUtils.isEmpty(mpCalcItemList)) {
            return;
        }
        for (DynamicObject mpCalItem : mpCalcItemList) {
            addMpCalcItem(mpCalItem,type);
        }
    }

    /**
     * The flag is written into the DynamicObject itself, so the caller's object changes too. A
     * null type stores null in isused.
     */
    public void  addMpCalcItem(DynamicObject mpCalcItem,Boolean type) {
        if (HRObjectUtils.isEmpty(mpCalcItem)) {
            return;
        }
        mpCalcItem.set("isused",type );
        // Keying by id means that adding id 42 twice keeps only the last object, with the isused
        // flag from the last call.
        mpCalcItemMap.put(mpCalcItem.getLong("id"), mpCalcItem);
    }

    /**
     * Returns null, not an empty collection, when the map is empty, so callers must check for null
     * before iterating.
     */
    public DynamicObjectCollection getMpCalcItemColl() {
        if (HRMapUtils.isEmpty(mpCalcItemMap)) {
            return null;
        }
        // A new collection is built on every call. Its order follows HashMap iteration, not the
        // order the items were added.
        DynamicObjectCollection mpCalcItemColl = new DynamicObjectCollection();
        for (Map.Entry<Long, DynamicObject> entry : mpCalcItemMap.entrySet()) {
            mpCalcItemColl.add(entry.getValue());
        }
        return mpCalcItemColl;
    }

    /**
     * Returns the map the class uses internally; changes made through it affect what
     * getMpCalcItemColl later returns.
     */
    public Map<Long, DynamicObject>  getMpCalcItemMap() {
        return mpCalcItemMap;
    }

    /**
     * Replaces the whole map, and with it all items added before this call.
     */
    public void setMpCalcItemMap(Map<Long, DynamicObject> mpCalcItemMap) {
        this.mpCalcItemMap = mpCalcItemMap;
    }

    /**绩效计算项*/
    private Map<Long, DynamicObject> mpCalcItemMap = Maps.newHashMapWithExpectedSize(16);

    /**绩效活动*/
    private DynamicObject acticityDy;

    /**绩效计算方案上*/
    private Set<Long> ruleIdSet = Sets.newHashSetWithExpectedSize(16);

    /**人员档案实例*/
    private  Set<Long> perfFileIdList= Sets.newHashSetWithExpectedSize(16);

    /**
     * Returns the live set, so adding ids through it changes this object.
     */
    public Set<Long> getPersonIdList() {
        return personIdList;
    }

    public void setPersonIdList(Set<Long> personIdList) {
        this.personIdList = personIdList;
    }

    private Set<Long> personIdList = Sets.newHashSetWithExpectedSize(16);

    public Set<Long> getPerfFileIdList() {
        return perfFileIdList;
    }

    public void setPerfFileIdList(Set<Long> perfFileIdList) {
        this.perfFileIdList = perfFileIdList;
    }

    public Set<Long> getRuleIdSet() {
        return ruleIdSet;
    }

    public void setRuleIdSet(Set<Long> ruleIdSet) {
        this.ruleIdSet = ruleIdSet;
    }

    public DynamicObject getActicityDy() {
        return acticityDy;
    }

    public void setActicityDy(DynamicObject acticityDy) {
        this.acticityDy = acticityDy;
    }

    public boolean isAloneSum() {
        return isAloneSum;
    }

    public void setAloneSum(boolean aloneSum) {
        isAloneSum = aloneSum;
    }
}
