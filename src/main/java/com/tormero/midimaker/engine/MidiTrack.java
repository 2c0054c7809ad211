package com.tormero.midimaker.engine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import i.a_2;
import i.b_2;
import j.d_2;
import j.f_2;
import j.g_2;
import k.n_2;
import k.q_2;

/**
 * Notes are stored in steps on the 64-per-bar scale. save and loadFile convert them to and from
 * MIDI ticks.
 */
public class MidiTrack extends Track {
    public CopyOnWriteArrayList<Note> notes = new CopyOnWriteArrayList<>();

    public boolean save(String fileName) {
        b_2 metaTrack = new b_2();
        b_2 noteTrack = new b_2();
        // insert meta track
        q_2 timeSignature = new q_2(); // 4/4
        timeSignature.a(4,4,24, 8);
        n_2 tempo = new n_2(); tempo.a((float)SoundEngine.bpm);
        metaTrack.a(timeSignature);
        metaTrack.a(tempo);
        // insert notes, converting steps to MIDI ticks
        // Each step becomes 30 MIDI ticks. A note at step 4 lasting 2 steps is written at 120 for
        // 60.
        for (Note note : notes) {
            noteTrack.a(0,note.key,(int)(note.velocity*127),note.startTick*30,note.duration*30);
        }
        ArrayList<b_2> tracks = new ArrayList<>();
        tracks.add(metaTrack); tracks.add(noteTrack);

        a_2 midi = new a_2(480,tracks);
        File file = new File(fileName);
        try {
            // A write failure is printed and reported as false.
            midi.a(file);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean loadFile(String fileName)
    {
        a_2 sequence=null;
        b_2 track=null;
        try {sequence=new a_2(new File(fileName));} catch (IOException e) {
            e.printStackTrace(); return false;}
        if (sequence!=null) {
            // With one track it is read directly, with several the second is read, and with none
            // the load fails.
            if (sequence.e().size() == 1) {
                track=sequence.e().get(0);
            }else if (sequence.e().size()>1){ // use the second track, the first one holds the timing events
                track=sequence.e().get(1);
            }else{
                return false;
            }
        }

        int stepsPerQuarter=16;
        // Steps are MIDI ticks * 16 / resolution. A resolution of 480 gives 30 ticks a step, which
        // matches the factor save uses.
        int resolution=sequence.c(); // MIDI ticks per quarter note
        notes.clear();
        // start reading notes; each note number keeps the start and velocity of its open note-on
        long[] startTicks=new long[128]; int[] velocity=new int[128];
        Arrays.fill(startTicks,-1);
        // remove unnecessary data first
        Iterator<d_2> iterator=track.b().iterator();
        // Events are collected first and removed afterwards, so the list is not changed while it
        // is being iterated.
        ArrayList<d_2> deleted=new ArrayList<d_2>();
        while (iterator.hasNext()){
            d_2 event=iterator.next();
            if (event.getClass().equals(g_2.class) || event.getClass().equals(f_2.class) ) continue; // keep note events, remove the rest
            deleted.add(event);
        }
        for (d_2 event:deleted){
            track.b(event);
        }
        for (Object event:track.b()){ // scan again
            if (event.getClass().equals( g_2.class)){ // start note
                g_2 startEvent = (g_2) event;
                startTicks[startEvent.a()]=startEvent.f();
                velocity[startEvent.a()]=startEvent.e();
            } // else we ignore other types of events
            // A note-off pairs with the open note-on of its note number. One with none open is
            // dropped. Start and duration are truncated to whole steps.
            if (event.getClass().equals( f_2.class)){ // end note
                f_2 endEvent = (f_2) event;
                int key=endEvent.a();
                long released=endEvent.f();
                int tickStart=(int)(startTicks[key]*stepsPerQuarter/resolution); // starting from rounded tick
                int duration=(int)((released-startTicks[key])*stepsPerQuarter/resolution);

                if (startTicks[key]>=0){
                    Note newNote = new Note(tickStart,duration,key);
                    newNote.velocity=velocity[key]/127.0f;
                    notes.add(newNote);
                    startTicks[key]=-1;
                }
            }
        }
        updateBars();
        return true;
    }

    @Override
    public void updateBars() {
        if (notes!=null) {
            int max = SoundEngine.TICKS_PER_BAR; // minimum 1 bar
            for (Note note : notes) {
                // Bars come from note ends. A note at 60 lasting 10 ends at 70, giving 2 bars, and
                // an empty list still gives 1 bar.
                if (note.startTick + note.duration > max) {
                    max = note.startTick + note.duration;
                }
            }
            if (max % SoundEngine.TICKS_PER_BAR == 0) {
                bars = max / SoundEngine.TICKS_PER_BAR;
            } else {
                bars = (max / SoundEngine.TICKS_PER_BAR) + 1; // give it a full bar
            }
        }
    }

    @Override
    public void clearNotes() {
        notes.clear();
    }

}
