-- The metadata database that ships gzipped as assets/db-data.dbgz (see README.md).
-- images: pt title, ft and lt first and last release dates, tt time added (unix seconds),
--   ht hits, xt 1 for subscribers only; images_r: its resolutions, s the file name under the
--   image's location, u 1 for subscribers only, f size in kB; images_l: its type and time labels;
--   images_p and images_s: its pickle-jar versions and their resolutions.
-- android_metadata holds the locale Android writes on opening, so that queries leave the file as it is.
create table android_metadata (locale text);
insert into android_metadata values ('en_US');
create table images (idx integer primary key, id text, pt text, ft text, lt text, tt integer, ht integer, xt integer);
create table images_r (idx integer, w integer, h integer, u integer, f integer, s text);
create table images_l (idx integer, s text);
create table images_p (pidx integer, idx integer, id text, xt integer);
create table images_s (pidx integer, idx integer, w integer, h integer, u integer, s text);
create table locations (idx integer, loc text);

insert into images values (1, 'clockwork1', 'Clockwork', '2011-03-01', '2012-05-10', 1298937600, 412, 0);
insert into images values (2, 'aurora2', 'Aurora', '2012-01-15', '2012-01-15', 1326585600, 120, 1);
insert into images values (3, 'abyss3', 'Abyss', '2012-06-20', '2012-06-20', 1340150400, 87, 1);

insert into images_r values (1, 1920, 1080, 0, 820, 'clockwork1-1920x1080.jpg');
insert into images_r values (1, 480, 800, 0, 140, 'clockwork1-480x800.jpg');
insert into images_r values (2, 1920, 1080, 1, 790, 'aurora2-1920x1080.jpg');
insert into images_r values (2, 480, 800, 1, 130, 'aurora2-480x800.jpg');
insert into images_r values (3, 960, 800, 1, 300, 'abyss3-960x800.jpg');

insert into images_l values (1, 'abstract');
insert into images_l values (1, 'all');
insert into images_l values (2, 'landscape');
insert into images_l values (2, 'all');
insert into images_l values (2, 'new');
insert into images_l values (3, 'abstract');
insert into images_l values (3, 'all');
insert into images_l values (3, 'new');

insert into images_p values (1, 1, 'clockwork1-night', 1);
insert into images_s values (1, 1, 1920, 1080, 1, 'clockwork1-night-1920x1080.jpg');
insert into images_s values (1, 1, 480, 800, 1, 'clockwork1-night-480x800.jpg');

insert into locations values (1, 'https://wallpaper-site.example/content/clockwork1/');
insert into locations values (2, 'https://wallpaper-site.example/content/aurora2/');
insert into locations values (3, 'https://wallpaper-site.example/content/abyss3/');
