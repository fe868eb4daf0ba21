package com.solretro.httplibrary.eightAlgorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.normevik.bluetoothlib.device.BleDevice;
import com.solretro.httplibrary.HttpConfig;
import com.solretro.httplibrary.ManageRetrofitUtils;
import com.solretro.httplibrary.eightAlgorithm.dualEight.ReqDualEightItemBean;
import com.solretro.httplibrary.eightAlgorithm.oneEight.ReqOneEightItemBean;
import com.solretro.httplibrary.stub.EightBodyFatServer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.After;
import org.junit.Test;

/** The body-fat calls as a caller makes them, against the stand-in service. */
public class EightBodyFatScaleUtilsTest {

    private static final UserInfoBean USER = new UserInfoBean(30, 1, 175f, 70f);
    private static final UserAdcBean ADC_50K = new UserAdcBean(500, 300, 250, 300, 250);
    private static final UserAdcBean ADC_20K = new UserAdcBean(25, 320, 260, 320, 260);
    private static final UserAdcBean ADC_100K = new UserAdcBean(22, 290, 240, 290, 240);

    private final List<EightBodyFatServer> servers = new ArrayList<>();

    @After
    public void stopServers() {
        servers.forEach(EightBodyFatServer::stop);
    }

    @Test
    public void oneFrequencyGivesBodyValuesOrTheErrorCode() throws Exception {
        String url = server("key-1", "secret-1");
        configure(url, "key-1", "secret-1");
        ReqOneEightItemBean body = (ReqOneEightItemBean) one(ADC_50K).bean;
        assertTrue(body.is50kHzAdcValid());
        assertPlausible(body.getBmi(), body.getFatMassKg(), body.getFatFreeMassKg(), body.getBodyFatRate());

        assertEquals(2, one(new UserAdcBean(500, 300, 0, 300, 250)).code);

        configure(url, "key-1", "wrong-secret");
        Result refused = one(ADC_50K);
        assertEquals(1, refused.code);
        assertEquals("sign error:sign does not match the body", refused.msg);

        configure(deadUrl(), "key-1", "secret-1");
        assertEquals(0, one(ADC_50K).code);
    }

    @Test
    public void dualFrequencyGivesBodyValuesOrTheErrorCode() throws Exception {
        String url = server("key-2", "secret-2");
        configure(url, "key-2", "secret-2");
        ReqDualEightItemBean body = (ReqDualEightItemBean) dual(ADC_20K, ADC_100K).bean;
        assertTrue(body.is20kHzAdcValid() && body.is100kHzAdcValid());
        assertPlausible(body.getBmi(), body.getFatMassKg(), body.getFatFreeMassKg(), body.getBodyFatRate());

        assertEquals(2, dual(new UserAdcBean(0, 320, 260, 320, 260), ADC_100K).code);

        configure(url, "other-key", "secret-2");
        Result refused = dual(ADC_20K, ADC_100K);
        assertEquals(1, refused.code);
        assertEquals("appKey error:unknown appKey", refused.msg);

        configure(deadUrl(), "key-2", "secret-2");
        assertEquals(0, dual(ADC_20K, ADC_100K).code);
    }

    @Test
    public void requestsAreSignedWithTheSettingsOfTheLastReset() throws Exception {
        configure(server("key-a", "secret-a"), "key-a", "secret-a");
        assertNotNull(one(ADC_50K).bean);

        // Without a reset the built service keeps the old secret; after it the new one is used.
        HttpConfig.setAppSecret("secret-b");
        assertNotNull(one(ADC_50K).bean);
        EightApiServiceIm.Companion.getInstance().resetAPIService();
        assertEquals(1, one(ADC_50K).code);

        // Only the second server takes key-b, so success shows the new URL and key were used.
        HttpConfig.setMANAGE_HTTP_API(server("key-b", "secret-b"));
        HttpConfig.setAppKey("key-b");
        EightApiServiceIm.Companion.getInstance().resetAPIService();
        assertNotNull(one(ADC_50K).bean);
    }

    @Test
    public void aRequestWithoutABodyIsSentWithTheAppKeyAndSign() throws Exception {
        String url = server("key-g", "secret-g");
        OkHttpClient client = (OkHttpClient) ManageRetrofitUtils.INSTANCE.getRetrofit(url, "key-g", "secret-g").callFactory();
        try (Response response = client.newCall(new Request.Builder().url(url + "bodyFatAlgorithm/hetai/bia/body120").build()).execute()) {
            assertEquals(405, response.code());
            assertEquals("key-g", response.request().header("appKey"));
            assertEquals(32, response.request().header("sign").length());
        }
    }

    private String server(String key, String secret) throws IOException {
        EightBodyFatServer server = new EightBodyFatServer(key, secret);
        servers.add(server);
        return server.baseUrl();
    }

    private static String deadUrl() throws IOException {
        EightBodyFatServer server = new EightBodyFatServer("key", "secret");
        server.stop();
        return server.baseUrl();
    }

    private static void configure(String url, String key, String secret) {
        HttpConfig.setMANAGE_HTTP_API(url);
        HttpConfig.setAppKey(key);
        HttpConfig.setAppSecret(secret);
        HttpConfig.setHTTP_TIMEOUT(2);
        EightApiServiceIm.Companion.getInstance().resetAPIService();
    }

    private static void assertPlausible(double bmi, double fatKg, double fatFreeKg, double fatRate) {
        assertEquals(70 / (1.75 * 1.75), bmi, 0.05);
        assertEquals(70, fatKg + fatFreeKg, 0.11);
        assertEquals(fatKg / 70 * 100, fatRate, 0.2);
        assertTrue("fat % " + fatRate, fatRate > 5 && fatRate < 40);
    }

    private static Result one(UserAdcBean adc) throws InterruptedException {
        Result result = new Result();
        new EightBodyFatScaleUtils().getOneEightBodyData(new BleDevice(7), USER, adc, result);
        return result.await();
    }

    private static Result dual(UserAdcBean adc20k, UserAdcBean adc100k) throws InterruptedException {
        Result result = new Result();
        new EightBodyFatScaleUtils().getDualEightBodyData(new BleDevice(7), USER, adc20k, adc100k, result);
        return result.await();
    }

    /** What one call handed to its listener; callbacks come on OkHttp's thread. */
    private static final class Result implements EightBodyFatScaleUtils.OnOneEightBodyFatListener,
            EightBodyFatScaleUtils.OnDualEightBodyFatListener {
        private final CountDownLatch done = new CountDownLatch(1);
        Object bean;
        int code = -1;
        String msg;

        @Override
        public void onBodyFatDataSuccess(ReqOneEightItemBean bean) {
            this.bean = bean;
            done.countDown();
        }

        @Override
        public void onBodyFatDataSuccess(ReqDualEightItemBean bean) {
            this.bean = bean;
            done.countDown();
        }

        @Override
        public void onBodyFatDataError(int code, String msg) {
            this.code = code;
            this.msg = msg;
            done.countDown();
        }

        Result await() throws InterruptedException {
            assertTrue("no callback", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }
}
