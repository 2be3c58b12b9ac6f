// Host stand-in for the GL thread and GL of a device (test class path only). Under Robolectric the
// GLSurfaceView never calls its renderer, so this drives the libGDX backend's own callbacks: surface
// created and changed once, then a frame (input events, posted runnables, render) whenever frame() is
// called, and whenever the backend waits for one to pause or be destroyed. Its GL answers shader and
// program status, hands out ids and draws nothing; pixels read back are zeros.
package com.badlogic.gdx.backends.android;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

public class GlHost {
    private static final AtomicInteger ids = new AtomicInteger(1);

    private static Object answer(String name, Object[] args, Class<?> type) {
        if (name.startsWith("glGen") && args != null && args.length == 2 && args[1] instanceof IntBuffer) {
            IntBuffer buffer = (IntBuffer) args[1];
            for (int i = 0; i < (Integer) args[0]; i++) {
                buffer.put(buffer.position() + i, ids.getAndIncrement());
            }
            return null;
        }
        if ((name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) && args[2] instanceof IntBuffer) {
            // compile and link status succeed; no active attributes or uniforms are listed
            int pname = (Integer) args[1];
            ((IntBuffer) args[2]).put(0, pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS ? 1 : 0);
            return null;
        }
        if (name.equals("glGetIntegerv") && args[1] instanceof IntBuffer) {
            ((IntBuffer) args[1]).put(0, (Integer) args[0] == GL20.GL_MAX_TEXTURE_SIZE ? 4096 : 0);
            return null;
        }
        if (type == String.class) {
            return name.endsWith("InfoLog") ? "" : "OpenGL ES 2.0";
        }
        if (type == int.class) {
            if (name.equals("glCheckFramebufferStatus")) {
                return GL20.GL_FRAMEBUFFER_COMPLETE;
            }
            return name.startsWith("glCreate") || name.startsWith("glGen") || name.endsWith("Location") ? ids.getAndIncrement() : 0;
        }
        if (type == boolean.class) {
            return false;
        }
        if (type == float.class) {
            return 0f;
        }
        return null;
    }

    private static <T> T gl(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(GlHost.class.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> answer(method.getName(), args, method.getReturnType())));
    }

    private final AndroidGraphics graphics;
    private final GL10 gl10 = gl(GL10.class);

    private GlHost(AndroidGraphics graphics) {
        this.graphics = graphics;
    }

    /** Creates the surface of the application's view at the view's size and renders a first frame. */
    public static GlHost start(AndroidFragmentApplication application) {
        final GlHost host = new GlHost((AndroidGraphics) application.getGraphics());
        host.graphics.setGL20(gl(GL20.class));
        host.graphics.onSurfaceCreated(host.gl10, null);
        int width = Math.max(host.graphics.getView().getWidth(), 1);
        int height = Math.max(host.graphics.getView().getHeight(), 1);
        host.graphics.onSurfaceChanged(host.gl10, width, height);
        Thread watcher = new Thread(() -> {
            while (true) {
                boolean destroying = host.graphics.destroy;
                if (destroying || host.graphics.pause) {
                    host.frame();
                }
                if (destroying) {
                    return;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "GlHost");
        watcher.setDaemon(true);
        watcher.start();
        host.frame();
        return host;
    }

    /** One frame of the GL thread: input events, runnables posted with Gdx.app.postRunnable, render. */
    public synchronized void frame() {
        graphics.onDrawFrame(gl10);
    }
}
