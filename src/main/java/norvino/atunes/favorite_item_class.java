/*
 * Shows the favorite songs as rows, one row per position in parallel string lists supplied by the
 * caller. The constructor keeps the lists and hands the title list to ArrayAdapter, which makes
 * the title count the row count. getView recycles or inflates a favorite_item view, then sets its
 * text fields from the lists at the requested position. It then queues a background task that
 * decodes that position's cover file from app storage and shows it on the row's image once
 * decoding ends. Each list getView reads needs at least as many entries as the title list.
 */
package norvino.atunes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class favorite_item_class extends ArrayAdapter<String> {

    /**
     * Parallel lists where index i in each list belongs to the same song; the constructor swaps
     * these empty defaults for the caller's list objects, so the caller's later edits to them show
     * up here as well.
     */
    public ArrayList<String> TITLE = new ArrayList<String>();
    public ArrayList<String> ALBUM = new ArrayList<String>();
    public ArrayList<String> RELEASE_DATE = new ArrayList<String>();
    public ArrayList<String> INDEX = new ArrayList<String>();
    public ArrayList<String> COVER_IMG = new ArrayList<String>();
    public ArrayList<String> GENRE = new ArrayList<String>();
    public ArrayList<String> AUDIO = new ArrayList<String>();
    public ArrayList<String> LINK = new ArrayList<String>();
    public ArrayList<String> ARTIST = new ArrayList<String>();

    /**
     * Activity that inflates the rows and supplies the files directory that covers are loaded
     * from.
     */
    private final Activity context;

    /**
     * Holder bound most recently; both branches of getView assign it before reading, so its value
     * between calls never matters.
     */
    ViewHolder holder ;

    public favorite_item_class(Activity context, ArrayList<String> sTITLE, ArrayList<String> sALBUM,
                               ArrayList<String> sRELEASE_DATE, ArrayList<String> sINDEX,
                               ArrayList<String> sCOVER_IMG, ArrayList<String> sGENRE,
                               ArrayList<String> sAUDIO, ArrayList<String> sLINK,
                               ArrayList<String> sARTIST){
        // Because sTITLE is passed, ArrayAdapter reports its size as the count, and getView only
        // receives positions below sTITLE.size().
        super(context, R.layout.favorite_item, sTITLE);
        this.context = context;
        this.TITLE = sTITLE;
        this.ALBUM = sALBUM;
        this.RELEASE_DATE = sRELEASE_DATE;
        this.INDEX = sINDEX;
        this.COVER_IMG = sCOVER_IMG;
        this.GENRE = sGENRE;
        this.AUDIO = sAUDIO;
        this.LINK = sLINK;
        this.ARTIST = sARTIST;
    }

    public View getView(int position, View rowView, ViewGroup parent) {

        // When rowView is null there is nothing to recycle, so a new row is inflated and its child
        // views and fonts are looked up once into a holder; rebinding a recycled row skips this.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.favorite_item, parent, false);
            holder = new ViewHolder();
            holder.tTITLE = (TextView) rowView.findViewById(R.id.title_text);
            holder.tALBUM = (TextView) rowView.findViewById(R.id.album_text);
            holder.tARTIST = (TextView) rowView.findViewById(R.id.artist_text);
            holder.tINDEX = (TextView) rowView.findViewById(R.id.song_index);
            holder.tgenre_text = (TextView) rowView.findViewById(R.id.genre_text);
            holder.tCOVER_IMG = (ImageView) rowView.findViewById(R.id.cover_img);
            holder.dots = (TextView) rowView.findViewById(R.id.dots);
            holder.media_button = (TextView) rowView.findViewById(R.id.media_button);

            // These four typefaces are created from assets once for every inflated row rather than
            // on every bind.
            holder.myriad_pro = Typeface.createFromAsset(getContext().getAssets(), "fonts/myriad_pro.ttf");
            holder.ionicons = Typeface.createFromAsset(getContext().getAssets(), "fonts/ionicons.ttf");
            holder.RLight = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf");
            holder.RMedium = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Medium.ttf");

            holder.tTITLE.setTypeface(holder.RLight);
            holder.tALBUM.setTypeface(holder.myriad_pro);
            holder.tARTIST.setTypeface(holder.myriad_pro);
            holder.tINDEX.setTypeface(holder.RMedium);
            holder.tgenre_text.setTypeface(holder.myriad_pro);
            holder.dots.setTypeface(holder.ionicons);
            holder.media_button.setTypeface(holder.ionicons);

            // Keeping the holder in the tag is what the else branch reads back; without it getTag
            // returns null and the setText calls below fail.
            rowView.setTag(holder);
        }
        else{
            holder = (ViewHolder) rowView.getTag();
        }

        // All lists are read at one position, so a list shorter than TITLE throws
        // IndexOutOfBoundsException at the positions it lacks.
        holder.tTITLE.setText(TITLE.get(position));
        holder.tALBUM.setText(ALBUM.get(position));
        holder.tARTIST.setText(ARTIST.get(position));
        holder.tINDEX.setText(INDEX.get(position));
        holder.tgenre_text.setText(GENRE.get(position));

        // The cover is decoded in the background and set when it is ready, so the row shows
        // without waiting for it. The tasks run one at a time in order, so a recycled row ends
        // with the cover of its latest position.
        new _LoadImage(holder.tCOVER_IMG).execute(COVER_IMG.get(position));

        return rowView;
    }

    static class ViewHolder{
        TextView tTITLE;
        TextView tALBUM;
        TextView tARTIST;
        TextView tINDEX;
        TextView tgenre_text;
        ImageView tCOVER_IMG;
        TextView dots;
        TextView media_button;
        Typeface myriad_pro;
        Typeface ionicons;
        Typeface RLight;
        Typeface RMedium;
    }

    /**
     * Takes a single COVER_IMG name, read on the main thread, and sets the decoded cover on image.
     */
    private class _LoadImage extends AsyncTask<String, Integer, Bitmap> {
        /**
         * The target ImageView is fixed when the task is built, so the decoded bitmap lands on
         * this view even if its row was rebound meanwhile.
         */
        private final ImageView image;

        _LoadImage(ImageView image) {
            this.image = image;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 keeps the decoded bitmap at the file's full resolution.
            options.inSampleSize = 1;
            // The name is appended to the app's private files directory, so "c1.jpg" is read from
            // <filesDir>/c1.jpg; decodeFile gives null when the file is absent or undecodable.
            return BitmapFactory.decodeFile(context.getFilesDir() + "/" + params[0], options);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Called on the main thread; a null bitmap empties the image instead of keeping an
            // older cover.
            image.setImageBitmap(bitmap);
        }
    }
}
