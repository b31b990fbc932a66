// Plain stand-in of the host platform: the language of the current request.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public class Lang {

    private final String number;

    private Lang(String number) {
        this.number = number;
    }

    /** The language of the current request. */
    public static Lang get() {
        return new Lang(RequestContext.get().getLang());
    }

    @Override
    public String toString() {
        return number;
    }
}
