/*
 * Uploads a media stream with a text comment as one multipart HTTP entity rather than a JSON body.
 * The stream, its MIME type and the comment are held from construction until getRequestEntity
 * assembles the parts. The server's reply and any error code are left unhandled.
 */
package br.com.brilaria.smobileresponder.network.requests;

import br.com.brilaria.smobileresponder.dataContracts.ResultCode;
import br.com.brilaria.smobileresponder.network.RequestBase;
import br.com.brilaria.smobileresponder.network.RequestInfo;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.json.JSONObject;

public class AttachMediaRequest extends RequestBase
{
    /**
     * The stream is not read while the entity is built. InputStreamBody copies it only when the
     * entity is written, so the caller must keep it open until the request has been sent.
     */
    private InputStream mediaData;
    private String comment;
    private String mimeType;

    public AttachMediaRequest(InputStream mediaData, String mimeType, String comment)
    {
        this.mediaData = mediaData;
        this.mimeType = mimeType;
        this.comment = comment;
    }

    @Override
    public RequestInfo getRequestInfo()
    {
        return RequestInfo.AttachMedia;
    }

    @Override
    public HttpEntity getRequestEntity() throws UnsupportedEncodingException {
        MultipartEntityBuilder multipartEntityBuilder;

        multipartEntityBuilder = MultipartEntityBuilder.create();
        // BROWSER_COMPATIBLE is HttpMime's mode that writes each part with only the headers a
        // browser form upload would carry.
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        multipartEntityBuilder.addTextBody("comment", comment);
        // The binary part is named "mediaFile" and also sends "mediaFile" as its file name. Its
        // content type is built from the caller's mimeType, so an image stream should come with a
        // type such as "image/jpeg".
        multipartEntityBuilder.addPart("mediaFile", new InputStreamBody(mediaData, ContentType.create(mimeType), "mediaFile"));

        return multipartEntityBuilder.build();
    }

    @Override
    public void processResult(JSONObject jsonObject)
    {

    }

    @Override
    public void processError(ResultCode resultCode)
    {

    }
}
