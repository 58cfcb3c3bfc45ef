package com.melrelia.rcs.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * wcs位置信息实体类
 */
@TableName("wcs_base_location")
public class WcsBaseLocation implements Serializable {

    /**
     * Fixed at 1 so instances serialized earlier still deserialize after fields change; changing
     * it makes those older serialized forms unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 主键  库位ID
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    /**
     * 库位编码
     */
    private String locationCode;
    /**
     * 库位名称
     */
    private String locationName;
    /**
     * 库位区域编号
     */
    private String locationAreaNo;
    /**
     * 库位状态
     */
    private Integer locationStatus;
    /**
     * 库位类型
     */
    private Long locationType;
    /**
     * 巷道
     */
    private String tunnel;
    /**
     * 行
     */
    private String locationRow;
    /**
     * 层
     */
    private String locationLayer;
    /**
     * 列
     */
    private String locationColumn;
    /**
     * X轴
     */
    private Integer xAxis;
    /**
     * Y轴
     */
    private Integer yAxis;
    /**
     * 距离
     */
    private Integer distance;
    /**
     * 创建时间
     */
    private LocalDateTime createTime;
    /**
     * 修改时间
     */
    private LocalDateTime updateTime;
    /**
     * 锁定标志
     */
    private Long lockFlag;
    /**
     * 大小货标志
     */
    private Integer bigSmallFlag;
    /**
     * 站点标志
     */
    private Integer stationFlag;

    /**
     * Null until the row is inserted, because IdType.AUTO leaves the id to the database's
     * auto-increment column.
     */
    public Long getId() {
        return this.id;
    }

    public String getLocationCode() {
        return this.locationCode;
    }

    public String getLocationName() {
        return this.locationName;
    }

    public String getLocationAreaNo() {
        return this.locationAreaNo;
    }

    public Integer getLocationStatus() {
        return this.locationStatus;
    }

    public Long getLocationType() {
        return this.locationType;
    }

    public String getTunnel() {
        return this.tunnel;
    }

    public String getLocationRow() {
        return this.locationRow;
    }

    public String getLocationLayer() {
        return this.locationLayer;
    }

    public String getLocationColumn() {
        return this.locationColumn;
    }

    public Integer getXAxis() {
        return this.xAxis;
    }

    public Integer getYAxis() {
        return this.yAxis;
    }

    public Integer getDistance() {
        return this.distance;
    }

    public LocalDateTime getCreateTime() {
        return this.createTime;
    }

    public LocalDateTime getUpdateTime() {
        return this.updateTime;
    }

    public Long getLockFlag() {
        return this.lockFlag;
    }

    public Integer getBigSmallFlag() {
        return this.bigSmallFlag;
    }

    public Integer getStationFlag() {
        return this.stationFlag;
    }

    /**
     * Setters return this so calls can be chained, e.g. new
     * WcsBaseLocation().setLocationCode(code).setLockFlag(flag).
     */
    public WcsBaseLocation setId(Long id) {
        this.id = id;
        return this;
    }

    public WcsBaseLocation setLocationCode(String locationCode) {
        this.locationCode = locationCode;
        return this;
    }

    public WcsBaseLocation setLocationName(String locationName) {
        this.locationName = locationName;
        return this;
    }

    public WcsBaseLocation setLocationAreaNo(String locationAreaNo) {
        this.locationAreaNo = locationAreaNo;
        return this;
    }

    public WcsBaseLocation setLocationStatus(Integer locationStatus) {
        this.locationStatus = locationStatus;
        return this;
    }

    public WcsBaseLocation setLocationType(Long locationType) {
        this.locationType = locationType;
        return this;
    }

    public WcsBaseLocation setTunnel(String tunnel) {
        this.tunnel = tunnel;
        return this;
    }

    public WcsBaseLocation setLocationRow(String locationRow) {
        this.locationRow = locationRow;
        return this;
    }

    public WcsBaseLocation setLocationLayer(String locationLayer) {
        this.locationLayer = locationLayer;
        return this;
    }

    public WcsBaseLocation setLocationColumn(String locationColumn) {
        this.locationColumn = locationColumn;
        return this;
    }

    public WcsBaseLocation setXAxis(Integer xAxis) {
        this.xAxis = xAxis;
        return this;
    }

    public WcsBaseLocation setYAxis(Integer yAxis) {
        this.yAxis = yAxis;
        return this;
    }

    public WcsBaseLocation setDistance(Integer distance) {
        this.distance = distance;
        return this;
    }

    public WcsBaseLocation setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
        return this;
    }

    public WcsBaseLocation setUpdateTime(LocalDateTime updateTime) {
        this.updateTime = updateTime;
        return this;
    }

    public WcsBaseLocation setLockFlag(Long lockFlag) {
        this.lockFlag = lockFlag;
        return this;
    }

    public WcsBaseLocation setBigSmallFlag(Integer bigSmallFlag) {
        this.bigSmallFlag = bigSmallFlag;
        return this;
    }

    public WcsBaseLocation setStationFlag(Integer stationFlag) {
        this.stationFlag = stationFlag;
        return this;
    }


    /**
     * Prints every field through its getter; null fields appear as "null".
     */
    @Override
    public String toString() {
        return "WcsBaseLocation(id=" + this.getId() + ", locationCode=" + this.getLocationCode() + ", locationName=" + this.getLocationName() + ", locationAreaNo=" + this.getLocationAreaNo() + ", locationStatus=" + this.getLocationStatus() + ", locationType=" + this.getLocationType() + ", tunnel=" + this.getTunnel() + ", locationRow=" + this.getLocationRow() + ", locationLayer=" + this.getLocationLayer() + ", locationColumn=" + this.getLocationColumn() + ", xAxis=" + this.getXAxis() + ", yAxis=" + this.getYAxis() + ", distance=" + this.getDistance() + ", createTime=" + this.getCreateTime() + ", updateTime=" + this.getUpdateTime() + ", lockFlag=" + this.getLockFlag() + ", bigSmallFlag=" + this.getBigSmallFlag() + ", stationFlag=" + this.getStationFlag() + ")";
    }

    /**
     * Value equality over all eighteen fields, including id and both timestamps. An unsaved entity
     * and its inserted row compare unequal, and so do two loads of the same row taken before and
     * after an update.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Also returns false for null, since instanceof is false for null.
        if (!(o instanceof WcsBaseLocation)) return false;
        final WcsBaseLocation other = (WcsBaseLocation) o;
        // A subclass that overrides canEqual can refuse equality with a plain WcsBaseLocation,
        // which keeps equals symmetric in both directions.
        if (!other.canEqual((Object) this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        // Two nulls count as equal; a null and a non-null do not. Every field below follows the
        // same rule.
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$locationStatus = this.getLocationStatus();
        final Object other$locationStatus = other.getLocationStatus();
        if (this$locationStatus == null ? other$locationStatus != null : !this$locationStatus.equals(other$locationStatus))
            return false;
        final Object this$locationType = this.getLocationType();
        final Object other$locationType = other.getLocationType();
        if (this$locationType == null ? other$locationType != null : !this$locationType.equals(other$locationType))
            return false;
        final Object this$xAxis = this.getXAxis();
        final Object other$xAxis = other.getXAxis();
        if (this$xAxis == null ? other$xAxis != null : !this$xAxis.equals(other$xAxis)) return false;
        final Object this$yAxis = this.getYAxis();
        final Object other$yAxis = other.getYAxis();
        if (this$yAxis == null ? other$yAxis != null : !this$yAxis.equals(other$yAxis)) return false;
        final Object this$distance = this.getDistance();
        final Object other$distance = other.getDistance();
        if (this$distance == null ? other$distance != null : !this$distance.equals(other$distance)) return false;
        final Object this$lockFlag = this.getLockFlag();
        final Object other$lockFlag = other.getLockFlag();
        if (this$lockFlag == null ? other$lockFlag != null : !this$lockFlag.equals(other$lockFlag)) return false;
        final Object this$bigSmallFlag = this.getBigSmallFlag();
        final Object other$bigSmallFlag = other.getBigSmallFlag();
        if (this$bigSmallFlag == null ? other$bigSmallFlag != null : !this$bigSmallFlag.equals(other$bigSmallFlag))
            return false;
        final Object this$stationFlag = this.getStationFlag();
        final Object other$stationFlag = other.getStationFlag();
        if (this$stationFlag == null ? other$stationFlag != null : !this$stationFlag.equals(other$stationFlag))
            return false;
        final Object this$locationCode = this.getLocationCode();
        final Object other$locationCode = other.getLocationCode();
        if (this$locationCode == null ? other$locationCode != null : !this$locationCode.equals(other$locationCode))
            return false;
        final Object this$locationName = this.getLocationName();
        final Object other$locationName = other.getLocationName();
        if (this$locationName == null ? other$locationName != null : !this$locationName.equals(other$locationName))
            return false;
        final Object this$locationAreaNo = this.getLocationAreaNo();
        final Object other$locationAreaNo = other.getLocationAreaNo();
        if (this$locationAreaNo == null ? other$locationAreaNo != null : !this$locationAreaNo.equals(other$locationAreaNo))
            return false;
        final Object this$tunnel = this.getTunnel();
        final Object other$tunnel = other.getTunnel();
        if (this$tunnel == null ? other$tunnel != null : !this$tunnel.equals(other$tunnel)) return false;
        final Object this$locationRow = this.getLocationRow();
        final Object other$locationRow = other.getLocationRow();
        if (this$locationRow == null ? other$locationRow != null : !this$locationRow.equals(other$locationRow))
            return false;
        final Object this$locationLayer = this.getLocationLayer();
        final Object other$locationLayer = other.getLocationLayer();
        if (this$locationLayer == null ? other$locationLayer != null : !this$locationLayer.equals(other$locationLayer))
            return false;
        final Object this$locationColumn = this.getLocationColumn();
        final Object other$locationColumn = other.getLocationColumn();
        if (this$locationColumn == null ? other$locationColumn != null : !this$locationColumn.equals(other$locationColumn))
            return false;
        final Object this$createTime = this.getCreateTime();
        final Object other$createTime = other.getCreateTime();
        if (this$createTime == null ? other$createTime != null : !this$createTime.equals(other$createTime))
            return false;
        final Object this$updateTime = this.getUpdateTime();
        final Object other$updateTime = other.getUpdateTime();
        if (this$updateTime == null ? other$updateTime != null : !this$updateTime.equals(other$updateTime))
            return false;
        return true;
    }

    /**
     * Override this together with equals in any subclass that adds fields. Otherwise a base
     * instance and a subclass instance can compare equal in one direction only.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof WcsBaseLocation;
    }

    /**
     * Must cover exactly the fields used by equals, so that equal objects hash equally. A field
     * added to one method must be added to the other.
     */
    @Override
    public int hashCode() {
        // Each step computes result * 59 plus the field's hash, and a null field contributes 43.
        // For example, a null id turns the starting 1 into 1 * 59 + 43 = 102. Field order changes
        // the result.
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $locationStatus = this.getLocationStatus();
        result = result * PRIME + ($locationStatus == null ? 43 : $locationStatus.hashCode());
        final Object $locationType = this.getLocationType();
        result = result * PRIME + ($locationType == null ? 43 : $locationType.hashCode());
        final Object $xAxis = this.getXAxis();
        result = result * PRIME + ($xAxis == null ? 43 : $xAxis.hashCode());
        final Object $yAxis = this.getYAxis();
        result = result * PRIME + ($yAxis == null ? 43 : $yAxis.hashCode());
        final Object $distance = this.getDistance();
        result = result * PRIME + ($distance == null ? 43 : $distance.hashCode());
        final Object $lockFlag = this.getLockFlag();
        result = result * PRIME + ($lockFlag == null ? 43 : $lockFlag.hashCode());
        final Object $bigSmallFlag = this.getBigSmallFlag();
        result = result * PRIME + ($bigSmallFlag == null ? 43 : $bigSmallFlag.hashCode());
        final Object $stationFlag = this.getStationFlag();
        result = result * PRIME + ($stationFlag == null ? 43 : $stationFlag.hashCode());
        final Object $locationCode = this.getLocationCode();
        result = result * PRIME + ($locationCode == null ? 43 : $locationCode.hashCode());
        final Object $locationName = this.getLocationName();
        result = result * PRIME + ($locationName == null ? 43 : $locationName.hashCode());
        final Object $locationAreaNo = this.getLocationAreaNo();
        result = result * PRIME + ($locationAreaNo == null ? 43 : $locationAreaNo.hashCode());
        final Object $tunnel = this.getTunnel();
        result = result * PRIME + ($tunnel == null ? 43 : $tunnel.hashCode());
        final Object $locationRow = this.getLocationRow();
        result = result * PRIME + ($locationRow == null ? 43 : $locationRow.hashCode());
        final Object $locationLayer = this.getLocationLayer();
        result = result * PRIME + ($locationLayer == null ? 43 : $locationLayer.hashCode());
        final Object $locationColumn = this.getLocationColumn();
        result = result * PRIME + ($locationColumn == null ? 43 : $locationColumn.hashCode());
        final Object $createTime = this.getCreateTime();
        result = result * PRIME + ($createTime == null ? 43 : $createTime.hashCode());
        final Object $updateTime = this.getUpdateTime();
        result = result * PRIME + ($updateTime == null ? 43 : $updateTime.hashCode());
        // The int arithmetic overflows and wraps silently, which is fine for a hash. Every field
        // is mutable, so changing one after the object is placed in a HashSet or used as a HashMap
        // key leaves it unfindable there.
        return result;
    }
}
