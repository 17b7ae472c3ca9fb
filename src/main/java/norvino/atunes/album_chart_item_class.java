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

// Adapter that renders the rows of the album chart list
public class album_chart_item_class extends ArrayAdapter<String> {
    private final Activity context;
    public ArrayList<String> TITLE = new ArrayList<>();
    public ArrayList<String> INDEX = new ArrayList<>();
    public ArrayList<String> COVER_IMG = new ArrayList<>();
    public ArrayList<String> GENRE = new ArrayList<>();
    public ArrayList<String> LINK = new ArrayList<>();
    public ArrayList<String> ARTIST = new ArrayList<>();
    ViewHolder holder;
    /**
     * The lists are stored, not copied. The row count comes from sTITLE, so the other five lists
     * must be at least as long, because getView indexes each one by position.
     */
    public album_chart_item_class(Activity context, ArrayList<String> sTITLE, ArrayList<String> sINDEX, ArrayList<String> sCOVER_IMG, ArrayList<String> sGENRE, ArrayList<String> sLINK, ArrayList<String> sARTIST) {
        super(context, R.layout.albums_chart_item, sTITLE);
        this.context = context;
        this.TITLE = sTITLE;
        this.INDEX = sINDEX;
        this.COVER_IMG = sCOVER_IMG;
        this.GENRE = sGENRE;
        this.LINK = sLINK;
        this.ARTIST = sARTIST;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        // rowView is null only when no recycled row is offered. A recycled row already carries its
        // ViewHolder as its tag.
        if(rowView==null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView= inflater.inflate(R.layout.albums_chart_item, parent, false);
            holder = new ViewHolder();
            holder.tTITLE = (TextView) rowView.findViewById(R.id.title_text);
            holder.tARTIST = (TextView) rowView.findViewById(R.id.artist_text);
            holder.tINDEX = (TextView) rowView.findViewById(R.id.song_index);
            holder.tgenre_text = (TextView) rowView.findViewById(R.id.genre_text);
            holder.tCOVER_IMG = (ImageView) rowView.findViewById(R.id.cover_img);
            holder.dots = (TextView) rowView.findViewById(R.id.dots);
            // The four typefaces are loaded once per new row, not on every rebind.
            holder.myriad_pro = Typeface.createFromAsset(getContext().getAssets(), "fonts/myriad_pro.ttf");
            holder.ionicons = Typeface.createFromAsset(getContext().getAssets(), "fonts/ionicons.ttf");
            holder.RLight = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf");
            holder.RMedium = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Medium.ttf");
            holder.tTITLE.setTypeface(holder.RLight);
            holder.tARTIST.setTypeface(holder.myriad_pro);
            holder.tINDEX.setTypeface(holder.RMedium);
            holder.tgenre_text.setTypeface(holder.myriad_pro);
            holder.dots.setTypeface(holder.ionicons);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        holder.tTITLE.setText(TITLE.get(position));
        holder.tARTIST.setText(ARTIST.get(position));
        holder.tINDEX.setText(INDEX.get(position));
        holder.tgenre_text.setText(GENRE.get(position));
        // The decode runs in a background task that sets the bitmap when it is done, so the row
        // is returned without waiting for it. A null result clears the image.
        new _LoadImage(holder.tCOVER_IMG).execute(COVER_IMG.get(position));
        return rowView;
    }

    static class ViewHolder{
        TextView tTITLE;
        TextView tARTIST;
        ImageView tCOVER_IMG;
        TextView tINDEX;
        TextView tgenre_text;
        TextView dots;
        Typeface myriad_pro;
        Typeface ionicons;
        Typeface RLight;
        Typeface RMedium;
    }

    /**
     * Decodes the cover of the given COVER_IMG name from the files directory at full size, since
     * inSampleSize 1 means no downscaling, and sets it on image. The result is null when the file
     * is missing or cannot be decoded.
     */
    private class _LoadImage extends AsyncTask<String, Integer, Bitmap>{
        private final ImageView image;

        _LoadImage(ImageView image) {
            this.image = image;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            return BitmapFactory.decodeFile(context.getFilesDir() + "/" + params[0], options);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            image.setImageBitmap(bitmap);
        }
    }
}
