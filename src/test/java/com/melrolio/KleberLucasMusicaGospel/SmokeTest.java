package com.melrolio.KleberLucasMusicaGospel;

import static org.junit.Assert.*;

import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens981() {
        AppHost host = new AppHost();
        Audio570981 a = Robolectric.buildActivity(Audio570981.class).setup().get();
        host.settle();
        RecyclerView r = a.findViewById(R.id.recycler);
        assertEquals(3, r.getAdapter().getItemCount());
        assertEquals("No track", ((TextView) a.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void opens993() {
        AppHost host = new AppHost();
        Audio570993 a = Robolectric.buildActivity(Audio570993.class).setup().get();
        host.settle();
        RecyclerView r = a.findViewById(R.id.recycler);
        assertEquals(5, r.getAdapter().getItemCount());
        System.out.println(host.ran);
    }
}
