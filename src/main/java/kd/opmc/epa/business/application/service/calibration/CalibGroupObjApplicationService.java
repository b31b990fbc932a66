/*
 * Application-layer entry point for the objects of calibration groups. It builds a fresh
 * CalibGroupObjDomainService and hands back its result unchanged.
 */
package kd.opmc.epa.business.application.service.calibration;

import java.util.List;
import java.util.Map;

import kd.opmc.epa.business.domain.calibration.entity.EvalObjCalibrateDataBO;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;

public class CalibGroupObjApplicationService {

    public Map<Long, EvalObjCalibrateDataBO> getEvalObjCalibRecordData(List<Long> evalObjIdList) {
        return new CalibGroupObjDomainService().getEvalObjCalibRecordData(evalObjIdList);
    }
}
