package com.valdevel.ipos;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;

/** Jobs run as a user runs them: the app from its launcher, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Start.Device.class)
public abstract class AppTest {
    protected final Start app = new Start();
    protected HttpServer server;

    @Before
    public void serve() throws Exception {
        server = ApiServer.serve(0, "stubs/stubserver/data.json");
        Ut.setInstance("127.0.0.1:" + server.getAddress().getPort(), "base_url");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Signs the owner in from the launcher; returns the screen that follows. */
    protected String signIn() {
        app.launch();
        app.play("type username owner@example.test");
        app.play("type password owner123");
        app.play("click send");
        return app.await("user_list", 20);
    }
}
