// The start: plays the transaction platform's part, which can't be had here, for one component.
package stub;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * RunComponent &lt;component class&gt; [name=value ...]: creates the component, calls its
 * execute with the pairs as its arguments and a new message, then prints the return code and
 * each node of the message body as NAME=value.
 */
public class RunComponent {
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: RunComponent <component class> [name=value ...]");
            System.exit(2);
        }
        HiATLParam params = new HiATLParam();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq < 0) {
                System.err.println("not a name=value pair: " + args[i]);
                System.exit(2);
            }
            params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        HiMessage msg = new HiMessage();
        Object component = Class.forName(args[0]).newInstance();
        Method execute = component.getClass().getMethod("execute", HiATLParam.class,
                HiMessageContext.class);
        try {
            Object rc = execute.invoke(component, params, new HiMessageContext(msg));
            System.out.println("return code = " + rc);
        } catch (InvocationTargetException e) {
            System.err.println(e.getCause());
            System.exit(1);
        }
        for (Map.Entry<String, String> node : msg.getETFBody().getChildValues().entrySet()) {
            System.out.println(node.getKey() + "=" + node.getValue());
        }
    }
}
