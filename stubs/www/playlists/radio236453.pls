[playlist]
NumberOfEntries=1
File1=http://127.0.0.1:8765/live/radio236453_c.wav
Title1=Riverside Night
Length1=-1
Version=2
