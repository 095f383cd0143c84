# Writes the values of the variables of the last solve to the file named by __sol_filename.
display _varname, _var > (__sol_filename);
close (__sol_filename);
