// Small working replacement of a sibling module (message sending, plain stand-in): a message sent
// is recorded as one "pbs_msgsend" row per receiving user (template, user, object id, url params,
// tag); nothing delivers it.
package kd.opmc.pbs.business.domain.msg.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class MsgSendDomainService {

    public void sendMessageWithUrl(Long templateId, List<Long> userIds, DynamicObject bizObj,
                                   Map<String, String> urlParams, String tag) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("pbs_msgsend");
        for (Long userId : userIds) {
            DynamicObject row = helper.generateEmptyDynamicObject();
            row.set("template", templateId);
            row.set("user", userId);
            row.set("bizobj", bizObj.getPkValue());
            row.set("urlparams", new LinkedHashMap<>(urlParams));
            row.set("tag", tag);
            helper.saveOne(row);
        }
    }
}
