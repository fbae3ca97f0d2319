import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A silent sound device for the test machines, which have none: one mixer whose lines take the
 * audio and drop it at the pace it would play, so MicroEmulator's players can start.
 */
public final class SilentAudio extends MixerProvider
{
    static final Mixer.Info INFO = new Mixer.Info("silent", "tests", "a silent sound device", "1") {};

    public Mixer.Info[] getMixerInfo()
    {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info)
    {
        return (Mixer) device(Mixer.class);
    }

    static Object device(Class type)
    {
        return Proxy.newProxyInstance(SilentAudio.class.getClassLoader(), new Class[] {type}, new InvocationHandler()
        {
            AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
            boolean open;

            public Object invoke(Object self, Method m, Object[] a) throws Exception
            {
                String n = m.getName();
                Line.Info line = new javax.sound.sampled.DataLine.Info(SourceDataLine.class, format);
                if (n.equals("getMixerInfo"))
                    return INFO;
                if (n.equals("getSourceLineInfo"))
                    return new Line.Info[] {line};
                if (n.equals("getTargetLineInfo") || n.equals("getSourceLines") || n.equals("getTargetLines"))
                    return m.getReturnType() == Line.Info[].class ? new Line.Info[0] : new Line[0];
                if (n.equals("isLineSupported"))
                    return Boolean.valueOf(((Line.Info) a[0]).getLineClass().isAssignableFrom(SourceDataLine.class));
                if (n.equals("getLine"))
                    return device(SourceDataLine.class);
                if (n.equals("getLineInfo"))
                    return line;
                if (n.equals("getControls"))
                    return new Control[0];
                if (n.equals("open"))
                {
                    if (a != null && a.length > 0)
                        format = (AudioFormat) a[0];
                    open = true;
                }
                if (n.equals("close"))
                    open = false;
                if (n.equals("isOpen") || n.equals("isRunning") || n.equals("isActive"))
                    return Boolean.valueOf(open);
                if (n.equals("write"))
                {
                    Thread.sleep((long) (((Integer) a[2]).intValue() * 1000L / (format.getFrameRate() * format.getFrameSize())));
                    return a[2];
                }
                if (n.equals("getFormat"))
                    return format;
                if (n.equals("equals"))
                    return Boolean.valueOf(self == a[0]);
                if (n.equals("hashCode"))
                    return Integer.valueOf(System.identityHashCode(self));
                Class r = m.getReturnType();
                if (r == boolean.class)
                    return Boolean.FALSE;
                if (r == int.class)
                    return r == int.class && n.equals("getMaxLines") ? Integer.valueOf(-1) : Integer.valueOf(n.equals("getBufferSize") || n.equals("available") ? 44100 : 0);
                if (r == long.class)
                    return Long.valueOf(0);
                if (r == float.class)
                    return Float.valueOf(0);
                return null;
            }
        });
    }
}
