-- Tables and columns of the app's database (files/SQLite/StudyTrack.db) that the widgets read
-- (widget/WidgetDb.kt). The JavaScript side writes this database, the widgets only read it.

-- One row, id = 1.
CREATE TABLE IF NOT EXISTS settings (
    id INTEGER PRIMARY KEY,
    subject_colors TEXT,   -- JSON object: subject -> "#RRGGBB"
    goal_hours REAL,       -- daily goal in hours
    primary_color TEXT,    -- "#RRGGBB"
    study_days TEXT,       -- seven '0'/'1' flags, Sunday..Saturday
    goal_by_day TEXT       -- JSON array of seven goal hours, Sunday..Saturday
);

CREATE TABLE IF NOT EXISTS sessions (
    subject TEXT,
    date TEXT,             -- study day, yyyy-MM-dd
    start_time INTEGER,    -- epoch ms
    end_time INTEGER,      -- epoch ms, may be NULL
    duration INTEGER       -- seconds
);

CREATE TABLE IF NOT EXISTS deleted_sessions (
    start_time INTEGER     -- epoch ms of the deleted session
);
