// Plain stand-in of the host platform: the enabled languages.
package kd.bos.servicehelper.inte;

import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;

public class InteServiceHelper {

    public static List<EnabledLang> getMultiLangEnabledLang() {
        return new InteServiceImpl().getMultiLangEnabledLang();
    }
}
