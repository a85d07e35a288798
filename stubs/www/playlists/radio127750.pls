[playlist]
NumberOfEntries=1
File1=http://127.0.0.1:8765/live/radio127750_c.wav
Title1=Harbour Lights Extra
Length1=-1
Version=2
