package ir.brabetix.madyar.WebServices.Base;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Turns an empty response body into null and hands every other body to the next converter
 * (Gson), so an empty 2xx answer does not fail as a parse error.
 */
public class NullOnEmptyConverterFactory extends Converter.Factory {

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        final Converter<ResponseBody, ?> delegate = retrofit.nextResponseBodyConverter(this, type, annotations);
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody body) throws IOException {
                // exhausted() only peeks, so the delegate still reads the whole body.
                if (body.source().exhausted()) return null;
                return delegate.convert(body);
            }
        };
    }
}
