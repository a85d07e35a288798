[playlist]
NumberOfEntries=1
File1=http://127.0.0.1:8765/live/radio248408_c.wav
Title1=Lakeside Chill
Length1=-1
Version=2
