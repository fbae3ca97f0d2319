/*
 * Provides a mixer service whose one mixer and its source lines are dynamic proxies, each with its
 * own InvocationHandler that dispatches on the method name. A line keeps its own format and open
 * flag: open sets the flag and may replace the format, and isOpen, isRunning and isActive all
 * report it. write sleeps as long as the bytes would take to play, then reports all of them
 * written. Other methods fall back by return type to false, zero or null.
 */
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
    /**
     * Mixer.Info's constructor is protected, so an empty anonymous subclass is needed.
     */
    static final Mixer.Info INFO = new Mixer.Info("silent", "tests", "a silent sound device", "1") {};

    public Mixer.Info[] getMixerInfo()
    {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info)
    {
        // The info argument is ignored, and each call builds a new mixer proxy.
        return (Mixer) device(Mixer.class);
    }

    static Object device(Class type)
    {
        return Proxy.newProxyInstance(SilentAudio.class.getClassLoader(), new Class[] {type}, new InvocationHandler()
        {
            // 44100 Hz, 16-bit, two channels, signed, little-endian, which gives 4-byte frames.
            AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
            boolean open;

            public Object invoke(Object self, Method m, Object[] args) throws Exception
            {
                String name = m.getName();
                // Built on every call from the current format, so getLineInfo and
                // getSourceLineInfo follow what open set.
                Line.Info line = new javax.sound.sampled.DataLine.Info(SourceDataLine.class, format);
                if (name.equals("getMixerInfo"))
                    return INFO;
                if (name.equals("getSourceLineInfo"))
                    return new Line.Info[] {line};
                if (name.equals("getTargetLineInfo") || name.equals("getSourceLines") || name.equals("getTargetLines"))
                    return m.getReturnType() == Line.Info[].class ? new Line.Info[0] : new Line[0];
                // True for SourceDataLine and its supertypes such as DataLine or Line, and false
                // for clips or target lines.
                if (name.equals("isLineSupported"))
                    return Boolean.valueOf(((Line.Info) args[0]).getLineClass().isAssignableFrom(SourceDataLine.class));
                if (name.equals("getLine"))
                    return device(SourceDataLine.class);
                if (name.equals("getLineInfo"))
                    return line;
                if (name.equals("getControls"))
                    return new Control[0];
                // There is no return here: open runs on to the end, where a void method gets null.
                if (name.equals("open"))
                {
                    if (args != null && args.length > 0)
                        format = (AudioFormat) args[0];
                    open = true;
                }
                if (name.equals("close"))
                    open = false;
                if (name.equals("isOpen") || name.equals("isRunning") || name.equals("isActive"))
                    return Boolean.valueOf(open);
                if (name.equals("write"))
                {
                    // Sleep time is bytes × 1000 / (frame rate × frame size); with the default
                    // format, 17640 bytes take 17640000 / 176400 = 100 ms.
                    Thread.sleep((long) (((Integer) args[2]).intValue() * 1000L / (format.getFrameRate() * format.getFrameSize())));
                    return args[2];
                }
                if (name.equals("getFormat"))
                    return format;
                if (name.equals("equals"))
                    return Boolean.valueOf(self == args[0]);
                if (name.equals("hashCode"))
                    return Integer.valueOf(System.identityHashCode(self));
                Class r = m.getReturnType();
                if (r == boolean.class)
                    return Boolean.FALSE;
                // getMaxLines answers -1, which javax.sound.sampled uses for not specified; buffer
                // size and available report 44100 bytes, and other ints report 0.
                if (r == int.class)
                    return name.equals("getMaxLines") ? Integer.valueOf(-1) : Integer.valueOf(name.equals("getBufferSize") || name.equals("available") ? 44100 : 0);
                if (r == long.class)
                    return Long.valueOf(0);
                if (r == float.class)
                    return Float.valueOf(0);
                return null;
            }
        });
    }
}
