package app.ocr.common.core.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.baidu.ocr.sdk.model.Location;
import com.scanner.app.core.api.OcrClient;

import app.ocr.common.core.util.AppUtils;
import app.ocr.common.core.util.FileUtils;
import io.reactivex.rxjava3.core.Observable;

import java.io.File;
import java.util.List;

/**
 * Finds the ID card in each photo through the OCR service and cuts it out. A photo without a card
 * ends the stream in an error.
 */
public class IdCardDetector {
    private final OcrClient client = new OcrClient();

    /**
     * Emits the paths of the two cut-out cards, front first, saved as JPEG in the temp folder.
     */
    public Observable<List<String>> detect(String frontPath, String backPath) {
        return Observable.concat(cut(frontPath, "idcard_front.jpg"), cut(backPath, "idcard_back.jpg"))
                .toList()
                .toObservable();
    }

    private Observable<String> cut(String path, String name) {
        return client.detectIdCard(path).map(info -> {
            Location location = info.getCardInfo().getLocation();
            Bitmap picture = BitmapFactory.decodeFile(path);
            // The card's box, kept inside the picture
            int left = Math.max(0, location.getLeft());
            int top = Math.max(0, location.getTop());
            int width = Math.min(location.getWidth(), picture.getWidth() - left);
            int height = Math.min(location.getHeight(), picture.getHeight() - top);
            Bitmap card = Bitmap.createBitmap(picture, left, top, width, height);
            String dest = new File(AppUtils.getTempDir(), name).getPath();
            FileUtils.saveBitmap(card, dest);
            return dest;
        });
    }
}
