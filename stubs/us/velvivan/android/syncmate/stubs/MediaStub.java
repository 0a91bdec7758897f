/*
 * Keeps external audio tracks, playlists and playlist members in SQLite, and reads members through
 * a view joined to each member's track.
 */
package us.velvivan.android.syncmate.stubs;

import java.util.List;

/**
 * Stand-in for the phone's media provider (authority "media"): external audio tracks
 * (external/audio/media and /#), playlists (external/audio/playlists and /#) and playlist members
 * (external/audio/playlists/#/members), whose queries can project the track's columns.
 */
public class MediaStub extends StubProvider {
    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title, duration INTEGER,"
                + " _size INTEGER, date_modified INTEGER)",
            "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)",
            "CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, audio_id INTEGER,"
                + " play_order INTEGER)",
            "CREATE VIEW member_tracks AS SELECT members.*, media._data, media.title, media.duration, media._size,"
                + " media.date_modified FROM members JOIN media ON media._id = members.audio_id",
            "CREATE TRIGGER track_deleted AFTER DELETE ON media BEGIN DELETE FROM members WHERE audio_id = old._id; END",
            "CREATE TRIGGER playlist_deleted AFTER DELETE ON playlists BEGIN DELETE FROM members WHERE playlist_id = old._id; END",
        };
    }

    @Override
    protected Target target(List<String> path) {
        // external/audio/{media|playlists}[/#[/members]]
        if (path.size() == 5)
            return new Target("members", "member_tracks").row("playlist_id", path.get(3));
        return super.target(path.subList(2, path.size()));
    }
}
