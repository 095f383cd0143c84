# Opened from the command line at start.
set FOOD;
