[playlist]
NumberOfEntries=1
File1=http://127.0.0.1:8765/live/radio252761_c.wav
Title1=Coastline Waves
Length1=-1
Version=2
