import com.taltalix.bootstrap.BootstrapUpdater;
import com.taltalix.iiiloader;

/**
 * Starts the loader with name=value arguments, or the downloaded live runner jar when there is one.
 */
public final class iiirunner {
    public static void main(String[] args) {
        // When onMain returns true, the loader's main is not called in this JVM.
        if (!BootstrapUpdater.newInstance(args).onMain()) {
            // classes named in settings (log4j appenders) come from the jar this runner runs from
            Thread.currentThread().setContextClassLoader(iiirunner.class.getClassLoader());
            iiiloader.main(args);
        }
    }
}
