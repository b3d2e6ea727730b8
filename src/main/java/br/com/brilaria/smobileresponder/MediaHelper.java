package br.com.brilaria.smobileresponder;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Esta classe representa um helper para facilitar na captura de vídeos e
 * imagens a serem enviadas à aplicação principal no fluxo de envio dos formulários.
 *
 */
public class MediaHelper {
    /**
     * Código para a seleção de mídia a partir do gerenciador de arquivos.
     */
    private static final int SELECT_MEDIA = 1;
    /**
     * Código para a captura de vídeo.
     */
    private static final int CAPTURE_VIDEO = 2;
    /**
     * Código para a captura de foto.
     */
    private static final int CAPTURE_IMAGE = 3;

    private InputStream fileData;
    /**
     * This is set by the capture methods and read back in handleResult, because the camera writes
     * the media to this URI rather than returning it.
     */
    private Uri mediaFileUri;
    private File mediaFile;
    private String mimeType;
    private Fragment context;
    private Activity activityContext;

    public MediaHelper(Fragment context) {
        this.context = context;
        // The activity is taken once here, so the fragment must already be attached.
        this.activityContext = context.getActivity();
    }

    /**
     * Inicia a câmera para a captura de uma foto.
     */
    public void captureImage() {
        // createMediaFile returns null when the directory cannot be created; then no camera is started.
        mediaFile = createMediaFile(".jpg");
        if (mediaFile == null) return;
        // A partir do Android 7 é obrigatório expor o arquivo via FileProvider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mediaFileUri = FileProvider.getUriForFile(activityContext, "br.com.brilaria.smobileresponder.provider", mediaFile);
        } else {
            mediaFileUri = Uri.fromFile(mediaFile);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mediaFileUri);
        // A value of 1 requests high quality.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        context.startActivityForResult(intent, CAPTURE_IMAGE);
    }

    /**
     * Inicia a câmera para a captura de um vídeo.
     */
    public void captureVideo() {
        mediaFile = createMediaFile(".mp4");
        if (mediaFile == null) return;
        // A partir do Android 7 é obrigatório expor o arquivo via FileProvider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mediaFileUri = FileProvider.getUriForFile(activityContext, "br.com.brilaria.smobileresponder.provider", mediaFile);
        } else {
            mediaFileUri = Uri.fromFile(mediaFile);
        }
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mediaFileUri);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        context.startActivityForResult(intent, CAPTURE_VIDEO);
    }

    /**
     * Abre o seletor de arquivos para escolher uma mídia existente.
     */
    public void selectFromGallery() {
        Intent intent = new Intent();
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/*", "image/*"});
        intent.setAction(Intent.ACTION_GET_CONTENT);
        context.startActivityForResult(intent, SELECT_MEDIA);
    }

    /**
     * Solicita a indexação da mídia capturada na galeria; o scanner lê o arquivo pelo seu URI file://.
     */
    private void addMediaToGallery() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(mediaFile));
        activityContext.sendBroadcast(intent);
    }

    /**
     * Cria o arquivo de destino da mídia, nomeado pela data e hora atuais.
     *
     * @param extension Extensão do arquivo.
     * @return Arquivo criado ou null se o diretório não pôde ser criado.
     */
    private File createMediaFile(String extension) {
        File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File mediaDirectory = new File(picturesDirectory, "SMobileResponder");
        if (!mediaDirectory.exists() && !mediaDirectory.mkdirs()) {
            return null;
        }
        // The name has one-second resolution, so two captures in the same second get the same file
        // name.
        String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + extension;
        String filePath = mediaDirectory.getPath() + File.separator + fileName;
        return new File(filePath);
    }

    private static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        if (extension != null) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return null;
    }

    /**
     * Trata o retorno da captura ou seleção de mídia.
     *
     * @param requestCode Código da requisição.
     * @param resultCode Código do resultado.
     * @param data Dados retornados.
     * @return true se a mídia foi obtida com sucesso.
     */
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result returns before the fields are reset, so the previous media
        // stays available.
        if (resultCode != Activity.RESULT_OK) {
            return false;
        }
        fileData = null;
        mimeType = null;
        // Unknown request codes return false after the previous media has already been cleared.
        if (requestCode != SELECT_MEDIA) {
            if (requestCode != CAPTURE_VIDEO && requestCode != CAPTURE_IMAGE) {
                return false;
            }
            // The scan is requested before opening the stream, for the file the camera wrote to.
            addMediaToGallery();
            try {
                fileData = activityContext.getContentResolver().openInputStream(mediaFileUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            // The MIME type is guessed from the extension in the URI path, which createMediaFile
            // sets to .jpg or .mp4.
            mimeType = getMimeType(mediaFileUri.getPath());
        } else {
            // data must be non-null for SELECT_MEDIA, because the chosen URI comes from it.
            Uri selectedUri = data.getData();
            try {
                fileData = activityContext.getContentResolver().openInputStream(selectedUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            // For picked media, the content resolver supplies the type, which may be null.
            mimeType = activityContext.getContentResolver().getType(selectedUri);
        }
        return true;
    }

    public InputStream getFileData() {
        return fileData;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * After this call, any capture, selection or handleResult fails on the null context fields.
     */
    public void clear() {
        fileData = null;
        mimeType = null;
        context = null;
        activityContext = null;
    }
}
