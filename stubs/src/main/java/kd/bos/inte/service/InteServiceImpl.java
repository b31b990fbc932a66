// Plain stand-in of the host platform: the enabled languages.
package kd.bos.inte.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.inte.api.EnabledLang;

public class InteServiceImpl {

    /** The languages enabled for multi-language input: the request's language only. */
    public List<EnabledLang> getMultiLangEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>(1);
        langs.add(new EnabledLang(RequestContext.get().getLang()));
        return langs;
    }
}
