// Plain stand-in of the host platform: hands out loggers that write to stderr.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void out(String level, String msg, Object... args) {
                String text = msg;
                if (msg != null && args != null) {
                    for (Object arg : args) {
                        text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                    }
                }
                System.err.println(level + " " + name + " - " + text);
            }

            @Override
            public void info(String msg) {
                out("INFO", msg);
            }

            @Override
            public void info(String format, Object... args) {
                out("INFO", format, args);
            }

            @Override
            public void warn(String msg) {
                out("WARN", msg);
            }

            @Override
            public void warn(String format, Object... args) {
                out("WARN", format, args);
            }

            @Override
            public void error(String msg) {
                out("ERROR", msg);
            }

            // Prints only the throwable's toString and no stack trace, unlike the platform's
            // logger, which records the trace.
            @Override
            public void error(Throwable e) {
                out("ERROR", String.valueOf(e));
            }

            // Here too the stack trace is left out.
            @Override
            public void error(String msg, Throwable e) {
                out("ERROR", msg + " " + e);
            }

            @Override
            public void error(String format, Object... args) {
                out("ERROR", format, args);
            }
        };
    }
}
