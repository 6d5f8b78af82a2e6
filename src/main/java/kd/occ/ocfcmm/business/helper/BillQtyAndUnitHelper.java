/*
 * Keeps an entry row's auxiliary, base and business quantities consistent by converting between
 * units through the material's conversion rows. setAuxBizQtyAndUnit picks a direction from the
 * changed field and calls getDesQtyConv, which tries the direct conversion row first and then the
 * reverse one.
 */
package kd.occ.ocfcmm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分录行数量与计量单位换算（物料多计量单位 bd_multimeasureunit：1 源单位 = 分子/分母 目标单位）
 */
public final class BillQtyAndUnitHelper {
    private BillQtyAndUnitHelper() {
    }

    /**
     * 辅助数量或基本数量变化后联动：辅助数量 -> 基本数量；基本数量 -> 辅助数量（不触发事件）与业务数量 qty
     */
    public static void setAuxBizQtyAndUnit(IDataModel model, int row, String changedField) {
        DynamicObject material = (DynamicObject) model.getValue("material", row);
        DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", row);
        DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", row);
        // An auxiliary change only flows to baseqty, which is set with its change event.
        if ("auxqty".equalsIgnoreCase(changedField)) {
            if (auxUnit != null && baseUnit != null) {
                BigDecimal auxQty = (BigDecimal) model.getValue("auxqty", row);
                model.setValue("baseqty", getDesQtyConv(material, auxUnit, auxQty, baseUnit), row);
            }
            return;
        }
        // Any other field needs the base unit, since both derived quantities start from baseqty.
        if (baseUnit == null) {
            return;
        }
        BigDecimal baseQty = (BigDecimal) model.getValue("baseqty", row);
        if (auxUnit != null) {
            // endInit in finally restores normal events before qty is set below.
            model.beginInit();
            try {
                model.setValue("auxqty", getDesQtyConv(material, baseUnit, baseQty, auxUnit), row);
            } finally {
                model.endInit();
            }
        }
        DynamicObject unit = (DynamicObject) model.getValue("unit", row);
        if (unit != null) {
            model.setValue("qty", getDesQtyConv(material, baseUnit, baseQty, unit), row);
        }
    }

    /**
     * 把 srcUnit 下的数量换算为 desUnit 下的数量；同一单位原样返回，物料没有该换算关系时为 0
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty, DynamicObject desUnit) {
        // A null qty comes back null, and the same source and target unit return qty unchanged
        // without any query.
        if (qty == null || srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return qty;
        }
        if (material == null) {
            return BigDecimal.ZERO;
        }
        DynamicObject conv = getConv(material.getPkValue(), srcUnit.getPkValue(), desUnit.getPkValue());
        // reverse marks that the only row found runs target to source, so numerator and
        // denominator swap below.
        boolean reverse = conv == null;
        if (reverse) {
            conv = getConv(material.getPkValue(), desUnit.getPkValue(), srcUnit.getPkValue());
        }
        if (conv == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal numerator = conv.getBigDecimal(reverse ? "denominator" : "numerator");
        BigDecimal denominator = conv.getBigDecimal(reverse ? "numerator" : "denominator");
        // A missing or zero denominator gives 0 instead of dividing by zero.
        if (numerator == null || denominator == null || denominator.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // Example: numerator 12 and denominator 1 turn 2 boxes into 24, and the same row used in
        // reverse turns 24 back into 2. Trailing zeros are stripped, and a result like 1E+2 is set
        // back to scale 0 to show 100.
        BigDecimal result = qty.multiply(numerator).divide(denominator, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        return result.scale() < 0 ? result.setScale(0) : result;
    }

    private static DynamicObject getConv(Object materialId, Object srcUnitId, Object desUnitId) {
        QFilter filter = new QFilter("materialid", "=", materialId).and(new QFilter("measureunitid", "=", srcUnitId))
                .and(new QFilter("desmuid", "=", desUnitId));
        return QueryServiceHelper.queryOne("bd_multimeasureunit", "numerator,denominator", filter.toArray());
    }
}
